/*
 * Exercises MainActivity's method and event channels under Robolectric by playing the Dart side
 * through the engine's binary messenger. The static helpers (call, await, listen, states, launch
 * and simulateMicrophone) are shared with AppStart. Each call idles the main looper, so replies
 * posted there are recorded before the assertions read them. The tests cover app links, audio
 * permission and a full engine generation, the payment, installer and identifier channels, and the
 * background session with its foreground service, notifications and events.
 */
package com.velnenex.mianshidashi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.SystemClock;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import android.app.NotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Records the one reply to a call that the Dart side makes. */
    static final class Reply implements MethodChannel.Result {
        /**
         * Set only by success. It may legitimately be null, which answered tells apart from no
         * reply at all.
         */
        Object value;
        boolean answered;
        /**
         * Only the error code is kept; the message and details are dropped.
         */
        String error;
        boolean notImplemented;

        public void success(Object result) {
            value = result;
            answered = true;
        }

        public void error(String code, String message, Object details) {
            error = code;
        }

        public void notImplemented() {
            notImplemented = true;
        }
    }

    /**
     * Sends a call as Dart would and idles the main looper so replies posted there arrive before
     * returning. A reply made later from another thread still needs await.
     */
    static Reply call(BinaryMessenger messenger, String channel, String method, Object args) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, method, args, reply);
        ShadowLooper.idleMainLooper();
        return reply;
    }

    /** Waits up to two seconds for a reply that a background thread posts to the main looper. */
    static Reply await(Reply reply) {
        // Polls at most 100 times with a 20 ms sleep, idling the main looper each time. It returns
        // the reply even if it is still unanswered.
        for (int i = 0; i < 100 && !reply.answered; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        return reply;
    }

    static ActivityController<MainActivity> launch(String link) {
        // A null link still gives a VIEW intent, only without data.
        Intent intent = new Intent(Intent.ACTION_VIEW, link != null ? Uri.parse(link) : null);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static BinaryMessenger messenger(MainActivity activity) {
        // Calls go through the engine's Dart executor messenger, so they reach the handlers
        // MainActivity registered.
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /**
     * Checks that the launch link is handed out once and that later links are pushed to Dart.
     */
    @Test
    public void appLinksReachDartOnceFlutterIsReady() {
        MainActivity activity = launch("mianshidashi://interview?id=1").get();
        BinaryMessenger messenger = messenger(activity);
        String channel = "com.velnenex.mianshidashi/app_links";
        List<Object> links = new ArrayList<>();
        // Records the links the activity later sends to Dart, without answering them.
        messenger.setDartHandler(channel, (call, result) -> links.add(call.arguments));
        assertEquals("mianshidashi://interview?id=1", call(messenger, channel, "getInitialLink", null).value);
        // The first call consumed the pending link, so the second gets null.
        assertNull(call(messenger, channel, "getInitialLink", null).value);
        // Only the second, app-scheme link reaches Dart; the web link is not forwarded.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/x")));
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mianshidashi://report")));
        assertEquals(List.of("mianshidashi://report"), links);
        // Unknown methods on the link channel report notImplemented.
        assertTrue(call(messenger, channel, "other", null).notImplemented);
    }

    @Test
    public void audioChannelAnswersSupportAndPermission() {
        MainActivity activity = launch(null).get();
        BinaryMessenger messenger = messenger(activity);
        String channel = "com.velnenex.mianshidashi/mock_interview_audio";
        assertTrue(call(messenger, channel, "checkSupport", null).value instanceof Map);
        // Before any request the shadow reports the permission as undetermined.
        assertEquals(Map.of("status", "undetermined"), call(messenger, channel, "checkPermission", null).value);
        Reply request = call(messenger, channel, "requestPermission", null);
        assertEquals(List.of("android.permission.RECORD_AUDIO"),
            List.of(Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        Shadows.shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // Delivering the grant result answers the pending request with granted.
        activity.onRequestPermissionsResult(19785, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {0});
        assertEquals(Map.of("status", "granted"), request.value);
        Map<String, Object> args = new HashMap<>();
        args.put("generation", 1);
        args.put("responseId", "r1");
        args.put("pcm", "not bytes");
        // The engine was never started, so the generation check fails before the invalid pcm is
        // examined.
        assertEquals("not_started", call(messenger, channel, "enqueue", args).error);
    }

    /** Events that Dart receives on a named event channel. */
    static List<Object> listen(BinaryMessenger messenger, String channel) {
        List<Object> events = new ArrayList<>();
        // Listens on the event channel the way Dart does; errors and end of stream are ignored.
        messenger.listen(channel, null, new EventChannel.EventSink() {
            public void success(Object event) {
                events.add(event);
            }

            public void error(String code, String message, Object details) {
            }

            public void endOfStream() {
            }
        });
        return events;
    }

    /**
     * Keeps the state of each event whose type is "status", in arrival order, and skips all other
     * events.
     */
    static List<Object> states(List<Object> events) {
        List<Object> states = new ArrayList<>();
        for (Object event : events) {
            if ("status".equals(((Map<?, ?>) event).get("type"))) {
                states.add(((Map<?, ?>) event).get("state"));
            }
        }
        return states;
    }

    /** The simulated device: an echo canceller, and a microphone giving 100 ms of silence per read. */
    static void simulateMicrophone() {
        // Registers an acoustic echo canceller descriptor with the shadow, so the device appears
        // to offer one.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
            "7b491460-8d4d-11e0-bd61-0002a5d5c51b", AudioEffect.EFFECT_INSERT, "AEC", "device"));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read blocks 100 ms and reports size bytes read without writing any, so the
            // buffer keeps its zeros.
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                SystemClock.sleep(100);
                return size;
            }
        });
    }

    /**
     * Runs one generation through start, enqueue, interrupt, two pauses and stop, and checks that
     * stop raises no uncaught exception on any thread.
     */
    @Test
    public void audioEngineRunsAGenerationThroughPauseAndStop() throws InterruptedException {
        simulateMicrophone();
        ActivityController<MainActivity> controller = launch(null);
        Shadows.shadowOf(controller.get().getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        BinaryMessenger messenger = messenger(controller.get());
        String channel = "com.velnenex.mianshidashi/mock_interview_audio";
        List<Object> events = listen(messenger, channel + "_events");
        Map<?, ?> started = (Map<?, ?>) call(messenger, channel, "start", Map.of("clientLeaseId", "c1")).value;
        // The first start on a new engine gets generation 1.
        assertEquals(1L, started.get("generation"));
        // A mutable map, so the checks below can change one field at a time.
        Map<String, Object> chunk = new HashMap<>(Map.of("generation", 1, "responseId", "r1", "pcm", new byte[480]));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) call(messenger, channel, "enqueue", chunk).value).get("accepted"));
        chunk.put("generation", 2);
        // Generation 2 does not match the running generation 1, so the chunk is rejected as
        // stale_generation.
        assertEquals("stale_generation", call(messenger, channel, "enqueue", chunk).error);
        chunk.put("generation", 1);
        chunk.put("pcm", "not bytes");
        // The right generation with a pcm that is not bytes gives invalid_pcm.
        assertEquals("invalid_pcm", call(messenger, channel, "enqueue", chunk).error);
        assertTrue(call(messenger, channel, "interrupt", Map.of("generation", 1, "responseId", "r1")).answered);
        // Pause, resume and a second pause produce backgrounded, running and backgrounded in the
        // status events.
        controller.pause();
        controller.resume();
        // Stopped while paused mid-chunk, the capture and playback threads end quietly instead of crashing.
        controller.pause();
        chunk.put("pcm", new byte[480]);
        // A chunk is queued while paused, so the playback thread has work before stop arrives.
        call(messenger, channel, "enqueue", chunk);
        java.util.concurrent.BlockingQueue<?> queue = controller.get().mockInterviewAudio.audioEngine.outputQueue;
        // Waits at most 2 s for the engine's output queue to drain.
        for (int i = 0; i < 100 && !queue.isEmpty(); i++) {
            Thread.sleep(20);
        }
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread during stop; the previous handler is
        // restored right after.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        assertTrue(call(messenger, channel, "stop", Map.of("clientLeaseId", "c1")).answered);
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        assertEquals(List.of(), crashes);
        ShadowLooper.idleMainLooper();
        // The full status history: starting and running from start, the two pauses with the resume
        // between them, and stopped.
        assertEquals(List.of("starting", "running", "backgrounded", "running", "backgrounded", "stopped"), states(events));
        // Disposing with a lease that is not held is still answered.
        assertTrue(call(messenger, channel, "dispose", Map.of("clientLeaseId", "other")).answered);
        controller.destroy();
    }

    /**
     * Checks the answers of the pay, installer and identifier channels for missing, partial and
     * complete arguments.
     */
    @Test
    public void wechatAndOaidChannelsAnswer() {
        MainActivity activity = launch(null).get();
        BinaryMessenger messenger = messenger(activity);
        // Under Robolectric the pay app is reported as not installed.
        assertEquals(Boolean.FALSE, call(messenger, "mianshidashi/wechat_pay", "isInstalled", null).value);
        // A pay call with only appId is rejected as bad_args.
        assertEquals("bad_args", call(messenger, "mianshidashi/wechat_pay", "pay", Map.of("appId", "a")).error);
        // An empty install path is rejected as invalid_args.
        assertEquals("invalid_args", call(messenger, "com.velnenex.mianshidashi/apk_installer", "installApk", Map.of("path", "")).error);
        Map<String, Object> pay = new HashMap<>();
        for (String key : new String[] {"appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign"}) {
            pay.put(key, "v");
        }
        // With all seven fields present the call passes validation and fails with not_opened.
        assertEquals("not_opened", call(messenger, "mianshidashi/wechat_pay", "pay", pay).error);
        // Methods the pay channel does not know report notImplemented.
        assertTrue(call(messenger, "mianshidashi/wechat_pay", "refund", null).notImplemented);
        java.io.File apk;
        try {
            apk = java.io.File.createTempFile("update", ".apk", activity.getCacheDir());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        assertTrue(call(messenger, "com.velnenex.mianshidashi/apk_installer", "installApk", Map.of("path", apk.getPath())).answered);
        Intent install = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer shares the file through the app's file provider under its cache path and
        // opens it with a package-archive VIEW intent.
        assertEquals("content://com.velnenex.mianshidashi.fileprovider/cache/" + apk.getName(), install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A path to a missing file fails as install_failed.
        assertEquals("install_failed", call(messenger, "com.velnenex.mianshidashi/apk_installer", "installApk",
            Map.of("path", apk.getPath() + ".missing")).error);
        Reply oaid = await(call(messenger, "com.velnenex.mianshidashi/huawei_oaid", "getOaid", null));
        assertTrue(oaid.answered);
        // The identifier reply arrives from another thread and is null here.
        assertNull(oaid.value);
    }

    /**
     * Follows one lease through start, notification updates, alerts, the end action and stop, then
     * checks that a second lease reports task removal.
     */
    @Test
    public void backgroundSessionRunsTheForegroundServiceForItsLease() {
        MainActivity activity = launch(null).get();
        Shadows.shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        BinaryMessenger messenger = messenger(activity);
        String channel = "com.velnenex.mianshidashi/mobile_background_session";
        List<Object> events = listen(messenger, channel + "/events");
        Map<String, Object> start = new HashMap<>();
        start.put("sessionLeaseId", "lease-1");
        start.put("requiresMicrophone", true);
        // RECORD_AUDIO was granted above, so start reports active.
        Map<?, ?> started = (Map<?, ?>) call(messenger, channel, "start", start).value;
        assertEquals(Boolean.TRUE, started.get("active"));
        Intent intent = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric only records the service intent; the service is built from it here and given
        // start id 1.
        InterviewBackgroundService service =
            Robolectric.buildService(InterviewBackgroundService.class, intent).create().startCommand(0, 1).get();
        assertTrue(service.isForeground);
        // Running in the foreground also holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        Map<String, Object> update = new HashMap<>(Map.of("sessionLeaseId", "other", "title", "T", "body", "B"));
        call(messenger, channel, "updateNotification", update);
        // An update with another lease leaves every field unchanged, including the default end
        // label that start set.
        assertEquals("\u7ed3\u675f\u9762\u8bd5", InterviewBackgroundService.endActionLabel);
        assertTrue(!"B".equals(InterviewBackgroundService.notificationText));
        update.put("sessionLeaseId", "lease-1");
        call(messenger, channel, "updateNotification", update);
        assertEquals("B", InterviewBackgroundService.notificationText);
        // A blank title counts as missing, so this update is skipped and the text stays "B".
        update.put("title", " ");
        update.put("body", "C");
        call(messenger, channel, "updateNotification", update);
        assertEquals("B", InterviewBackgroundService.notificationText);

        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Without a title nothing is posted; the count is taken after this call.
        call(messenger, channel, "postAlertNotification", Map.of("id", "a", "body", "no title"));
        int before = notifications.getActiveNotifications().length;
        call(messenger, channel, "postAlertNotification", Map.of("id", "a", "title", "Alert", "includeEndAction", true));
        call(messenger, channel, "postAlertNotification", Map.of("id", "a", "title", "Again"));
        // The second and third posts share id "a", so together they add only one notification.
        assertEquals(before + 1, notifications.getActiveNotifications().length);
        call(messenger, channel, "cancelAlertNotifications", null);
        assertEquals(before, notifications.getActiveNotifications().length);

        // Delivers the end action with start id 2 and no extras. The event still carries lease-1
        // and generation 1.
        service.onStartCommand(new Intent("com.velnenex.mianshidashi.action.BG_INTERVIEW_END"), 0, 2);
        ShadowLooper.idleMainLooper();
        assertEquals(Map.of("type", "userEndRequested", "sessionLeaseId", "lease-1", "generation", 1L), events.get(0));
        // Stopping with the held lease takes the service out of the foreground and releases the
        // wake lock.
        call(messenger, channel, "stop", Map.of("sessionLeaseId", "lease-1"));
        assertTrue(!service.isForeground);
        assertTrue(!ShadowPowerManager.getLatestWakeLock().isHeld());

        // A second start on the same channel bumps the generation to 2.
        start.put("sessionLeaseId", "lease-2");
        call(messenger, channel, "start", start);
        // Removing the task while a session runs reports an unexpected stop with reason
        // task_removed.
        service.onTaskRemoved(null);
        assertEquals(Map.of("type", "serviceStoppedUnexpectedly", "sessionLeaseId", "lease-2", "generation", 2L,
            "reason", "task_removed"), events.get(1));
    }
}
