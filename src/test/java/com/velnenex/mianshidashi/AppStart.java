/*
 * Prints results rather than asserting, so it shows what each channel answers in one pass. It
 * reuses MainActivityTest's helpers for calls, event listening and the simulated microphone, and
 * their order matters. The microphone is simulated before the activity is built, and the event
 * channels are listened to before the calls that emit events. The background service is built from
 * the intent that the session start recorded.
 */
package com.velnenex.mianshidashi;

import android.content.Intent;
import android.net.Uri;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric (`mvn -B test -Dtest=AppStart`): MainActivity through its
 * lifecycle, then the Dart side played once on each channel, printing the replies and events.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Prefix shared by the app's channel names; the pay channel uses its own name without it.
     */
    static final String APP = "com.velnenex.mianshidashi/";

    /**
     * Prints the value on success, the error code on error, and "not implemented" when neither
     * success nor error arrived.
     */
    static void show(BinaryMessenger messenger, String channel, String method, Object args) {
        MainActivityTest.Reply reply = MainActivityTest.call(messenger, channel, method, args);
        System.out.println(channel + " " + method + " " + (args != null ? args : "") + " -> "
            + (reply.answered ? reply.value : reply.error != null ? "error " + reply.error : "not implemented"));
    }

    @Test
    public void start() {
        // Installed before the activity is built, so every audio read that follows uses the
        // simulated source.
        MainActivityTest.simulateMicrophone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse("mianshidashi://interview?id=1"))).setup();
        MainActivity activity = controller.get();
        BinaryMessenger messenger = MainActivityTest.messenger(activity);
        System.out.println("MainActivity resumed");

        // Called first, so it returns the link from the launch intent.
        show(messenger, APP + "app_links", "getInitialLink", null);

        String audio = APP + "mock_interview_audio";
        List<Object> audioEvents = MainActivityTest.listen(messenger, audio + "_events");
        show(messenger, audio, "checkSupport", null);
        show(messenger, audio, "checkPermission", null);
        // This request stays unanswered until the permission result below is delivered.
        MainActivityTest.Reply request = MainActivityTest.call(messenger, audio, "requestPermission", null);
        Shadows.shadowOf(activity.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        // Grant result 0 is PackageManager.PERMISSION_GRANTED. The permission is granted in the
        // shadow first so later checks agree with the result.
        activity.onRequestPermissionsResult(19785, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {0});
        System.out.println(audio + " requestPermission (granted) -> " + request.value);
        show(messenger, audio, "start", Map.of("clientLeaseId", "c1"));
        // Generation 1 matches the first start of this engine, so enqueue and interrupt are
        // accepted.
        show(messenger, audio, "enqueue", Map.of("generation", 1, "responseId", "r1", "pcm", new byte[480]));
        show(messenger, audio, "interrupt", Map.of("generation", 1, "responseId", "r1"));
        // Pausing and resuming appear as backgrounded and running status events.
        controller.pause();
        controller.resume();
        show(messenger, audio, "stop", Map.of("clientLeaseId", "c1"));
        show(messenger, audio, "dispose", Map.of("clientLeaseId", "c1"));
        System.out.println(audio + "_events status -> " + MainActivityTest.states(audioEvents));

        String session = APP + "mobile_background_session";
        List<Object> sessionEvents = MainActivityTest.listen(messenger, session + "/events");
        // A mutable map, as in the background-session test.
        Map<String, Object> start = new HashMap<>(Map.of("sessionLeaseId", "lease-1", "requiresMicrophone", true));
        show(messenger, session, "start", start);
        // Under Robolectric the start only records the service intent; the service is built from
        // it here and driven through create and one start command.
        Intent intent = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        InterviewBackgroundService service =
            Robolectric.buildService(InterviewBackgroundService.class, intent).create().startCommand(0, 1).get();
        System.out.println("InterviewBackgroundService foreground: " + service.isForeground);
        show(messenger, session, "updateNotification", Map.of("sessionLeaseId", "lease-1", "title", "T", "body", "B"));
        System.out.println("notification text: " + InterviewBackgroundService.notificationText);
        show(messenger, session, "postAlertNotification", Map.of("id", "a", "title", "Alert"));
        show(messenger, session, "cancelAlertNotifications", null);
        // Sends the end action as the notification button would; idling the main looper lets the
        // posted event reach the listener.
        service.onStartCommand(new Intent("com.velnenex.mianshidashi.action.BG_INTERVIEW_END"), 0, 2);
        ShadowLooper.idleMainLooper();
        show(messenger, session, "stop", Map.of("sessionLeaseId", "lease-1"));
        System.out.println(session + "/events -> " + sessionEvents);

        show(messenger, "mianshidashi/wechat_pay", "isInstalled", null);
        // Without a path the installer answers with an error, which is printed.
        show(messenger, APP + "apk_installer", "installApk", Map.of());
        // A real empty file in the cache directory, so the installer can build a content URI for
        // it.
        java.io.File apk = new java.io.File(activity.getCacheDir(), "update.apk");
        try {
            apk.createNewFile();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        show(messenger, APP + "apk_installer", "installApk", Map.of("path", apk.getPath()));
        Intent install = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("installer started: " + install.getAction() + " " + install.getData() + " " + install.getType());
        // The identifier reply is posted from a background thread, so the call needs await.
        MainActivityTest.Reply oaid = MainActivityTest.await(MainActivityTest.call(messenger, APP + "huawei_oaid", "getOaid", null));
        System.out.println(APP + "huawei_oaid getOaid -> " + oaid.value);
        // Takes the activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
        System.out.println("MainActivity destroyed");
    }
}
