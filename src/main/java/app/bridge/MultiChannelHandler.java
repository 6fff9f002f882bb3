/*
 * MainActivity's method-call handler; kind picks the channel. Kind 16 serves the mock-interview
 * audio engine through MicPermissionChannel, kind 17 hands the pending app link to Dart once and
 * marks Flutter ready, and kind 18 controls the background interview session through
 * AudioEventChannel and InterviewBackgroundService.
 */
package app.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import app.audio.AudioEngine;
import app.audio.AudioEventChannel;
import app.audio.ChannelException;
import app.audio.MicPermissionChannel;
import app.audio.RequestValidation;

import com.velnenex.mianshidashi.InterviewBackgroundService;
import com.velnenex.mianshidashi.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import notifications.BackgroundNotifications;

/**
 * One MethodCallHandler serves three channels, chosen by kind. Target is cast to the type that
 * kind needs, so a target of the wrong type fails with ClassCastException on the first call.
 */
public final class MultiChannelHandler implements MethodChannel.MethodCallHandler {
    /**
     * Holds the state each branch reads and writes: a MicPermissionChannel for kind 16, a
     * MainActivity for kind 17, and an AudioEventChannel for every other kind.
     */
    public final Object target;
    public final int kind;

    public MultiChannelHandler(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only 16 and 17 are matched exactly, so any other kind, not only 18, reaches the session
        // branch.
        if (kind == 16) {
            handleAudioCall(call, result);
        } else if (kind == 17) {
            MainActivity activity = (MainActivity) target;
            // Returns the pending link once and clears it, and marks Flutter ready for later links.
            if ("getInitialLink".equals(call.method)) {
                activity.flutterReady = true;
                String link = activity.pendingAppLink;
                // Clearing the link after reading it means a second getInitialLink answers null,
                // as the app-links test asserts.
                activity.pendingAppLink = null;
                result.success(link);
            } else {
                // Any other method on the link channel is answered notImplemented without touching
                // the activity.
                result.notImplemented();
            }
        } else {
            handleSessionCall(call, result);
        }
    }

    /**
     * Returns the value untrimmed when it is a String with at least one non-whitespace character.
     * A null map, a missing key, a non-String value or a blank string all give null. For example,
     * " a " gives " a " and "  " gives null, so callers trim lease ids and alert ids themselves.
     */
    private static String text(Map args, String key) {
        Object value = args != null ? args.get(key) : null;
        return value instanceof String && !((String) value).trim().isEmpty() ? (String) value : null;
    }

    private void handleSessionCall(MethodCall call, MethodChannel.Result result) {
        // Session leaseId and generation live on this AudioEventChannel, apart from the static
        // fields of InterviewBackgroundService that the service and the notification builders
        // read.
        AudioEventChannel session = (AudioEventChannel) target;
        // After disposal, every method fails with the disposed error.
        if (session.disposed) {
            result.error("disposed", "MobileBackgroundSessionPlugin was disposed.", null);
            return;
        }
        // Arguments that are not a Map, including none, become null. text() accepts that, and each
        // direct args.get below runs only after text() found a value, which means args is a Map
        // there.
        Map args = call.arguments instanceof Map ? (Map) call.arguments : null;
        Context context = session.context;
        switch (call.method) {
            // Both grace calls are accepted and answered with null and have no other effect here.
            case "beginShortBackgroundGrace":
            case "endShortBackgroundGrace":
                result.success(null);
                return;
            // Always answers true without touching any audio state.
            case "reactivateAudioSession":
                result.success(true);
                return;
            case "cancelAlertNotifications":
                // Cancels every alert id assigned so far; the ongoing session notification has its
                // own id and stays.
                BackgroundNotifications.cancelAlerts(context);
                result.success(null);
                return;
            case "postAlertNotification": {
                // A missing or blank id falls back to the shared key "alert"; without a title
                // nothing is posted, but the reply is still null.
                String alertId = text(args, "id");
                String title = text(args, "title");
                // Alerts are dropped when the app's notifications are switched off, and the reply
                // is the same null either way.
                if (title != null && BackgroundNotifications.areEnabled(context)) {
                    String body = text(args, "body");
                    String endLabel = text(args, "endActionLabel");
                    // Creates the channels first, because the alert is posted on the alert channel
                    // that init makes on Android O and newer.
                    BackgroundNotifications.init(context);
                    try {
                        // The end-action label is null, so there is no end button, unless
                        // includeEndAction is exactly Boolean.TRUE. In that case a given
                        // endActionLabel wins over the service's current label. For example,
                        // {"id": " a ", "title": "Alert", "includeEndAction": true} posts under
                        // key "a" with body "" and the current label.
                        BackgroundNotifications.postAlert(context, alertId != null ? alertId.trim() : "alert", title,
                            body != null ? body : "", !Boolean.TRUE.equals(args.get("includeEndAction")) ? null
                                : endLabel != null ? endLabel : InterviewBackgroundService.endActionLabel);
                    } catch (SecurityException e) {
                        // Posting failures are only logged, so Dart still gets a null success and
                        // never sees the error.
                        Log.w("InterviewBgService", "Notification permission denied when posting alert: " + e.getMessage());
                    } catch (Throwable e) {
                        Log.w("InterviewBgService", "Failed to post alert notification: " + e.getMessage());
                    }
                }
                result.success(null);
                return;
            }
            case "updateNotification": {
                String lease = text(args, "sessionLeaseId");
                String title = text(args, "title");
                String body = text(args, "body");
                String endLabel = text(args, "endActionLabel");
                // Only the active session holding the same lease may change the notification text.
                if (lease != null && title != null && body != null) {
                    // Records the outcome inside the lock so the refresh below runs after the lock
                    // is released.
                    boolean updated = false;
                    synchronized (InterviewBackgroundService.stateLock) {
                        // Start stored the lease trimmed, so the caller's lease is trimmed before
                        // the compare. A session that is not active ignores updates even when the
                        // lease matches.
                        if (InterviewBackgroundService.sessionActive
                            && lease.trim().equals(InterviewBackgroundService.sessionLeaseId)) {
                            InterviewBackgroundService.notificationTitle = title;
                            InterviewBackgroundService.notificationText = body;
                            // Every accepted update sets the warning flag, so an update without
                            // isWarning true clears a previous warning.
                            InterviewBackgroundService.isWarning = Boolean.TRUE.equals(args.get("isWarning"));
                            // A missing label keeps the one already shown.
                            if (endLabel != null) {
                                InterviewBackgroundService.endActionLabel = endLabel;
                            }
                            updated = true;
                        }
                    }
                    // The instance is read after the lock is released and may be null while no
                    // service has been created.
                    InterviewBackgroundService service = InterviewBackgroundService.instance;
                    // With no service instance the refresh goes through the channel's context. A
                    // service that exists but is not yet in the foreground is skipped. refresh()
                    // also does nothing when notifications are off.
                    if (updated && (service == null || service.isForeground)) {
                        BackgroundNotifications.refresh(service != null ? service : context);
                    }
                }
                result.success(null);
                return;
            }
            case "stop": {
                String lease = text(args, "sessionLeaseId");
                // This is the channel's own copy of the lease, set by start, and it can differ
                // from InterviewBackgroundService.sessionLeaseId.
                String current = session.leaseId;
                // A missing lease, or none held, stops unconditionally; another lease changes nothing.
                if (lease == null || current == null || current.equals(lease.trim())) {
                    session.leaseId = null;
                    // The trimmed lease is passed on so endSession checks it again against the
                    // service's lease; a null lease there ends whatever session is active.
                    BackgroundNotifications.endSession(context, lease != null ? lease.trim() : null);
                }
                result.success(null);
                return;
            }
            case "start": {
                String lease = text(args, "sessionLeaseId");
                // Without a usable lease nothing changes: generation and lease stay as they were.
                if (lease == null) {
                    result.error("invalid_arguments", "sessionLeaseId is required.", null);
                    return;
                }
                // Trimmed once here; every later store and compare in this case uses the trimmed
                // value.
                lease = lease.trim();
                String title = text(args, "title");
                String body = text(args, "body");
                String endLabel = text(args, "endActionLabel");
                // Only a real Boolean true counts. When it is false or missing, no service is
                // started and the reply has active false with a null errorCode.
                boolean requiresMicrophone = Boolean.TRUE.equals(args.get("requiresMicrophone"));
                // The notification permission is only reported in the reply; it does not block the
                // start.
                boolean notificationsGranted = BackgroundNotifications.areEnabled(context);
                // Each accepted start bumps the generation, even a failed or microphone-free one.
                long nextGeneration = session.generation + 1L;
                session.generation = nextGeneration;
                // The lease is taken before the checks below and released at the end if the start
                // fails.
                session.leaseId = lease;
                String errorCode = null;
                if (requiresMicrophone) {
                    // The service is started only when recording is already permitted; this call
                    // never asks the user.
                    if (context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        BackgroundNotifications.init(context);
                        // The session fields are published under the lock before the service is
                        // started or refreshed, because the service and the notification builders
                        // read them.
                        synchronized (InterviewBackgroundService.stateLock) {
                            InterviewBackgroundService.sessionActive = true;
                            InterviewBackgroundService.sessionLeaseId = lease;
                            InterviewBackgroundService.generation = nextGeneration;
                            // Title, text and end label fall back to fixed default strings when
                            // the caller gave none.
                            InterviewBackgroundService.notificationTitle = title != null ? title
                                : "\u9762\u8bd5\u5927\u5e08 \u00b7 \u540e\u53f0\u5f55\u97f3\u8fdb\u884c\u4e2d";
                            InterviewBackgroundService.notificationText = body != null ? body
                                : "\u5b9e\u65f6\u8f6c\u5199\u4e0e\u8ba1\u8d39\u8fdb\u884c\u4e2d\uff0c\u70b9\u51fb\u8fd4\u56de\u6216\u7ed3\u675f";
                            InterviewBackgroundService.endActionLabel = endLabel != null ? endLabel : "\u7ed3\u675f\u9762\u8bd5";
                            // A new session always starts without the warning state.
                            InterviewBackgroundService.isWarning = false;
                        }
                        InterviewBackgroundService service = InterviewBackgroundService.instance;
                        // An existing service is reused: no start intent is sent, and a service
                        // already in the foreground only has its notification rebuilt from the
                        // fields just set.
                        if (service != null) {
                            if (service.isForeground) {
                                BackgroundNotifications.refresh(service);
                            }
                        } else {
                            // The intent carries the trimmed lease and the new generation.
                            Intent intent = new Intent(context, InterviewBackgroundService.class)
                                .setAction("com.velnenex.mianshidashi.action.BG_INTERVIEW_START")
                                .putExtra("session_lease_id", lease)
                                .putExtra("generation", nextGeneration);
                            try {
                                context.startForegroundService(intent);
                            } catch (Throwable e) {
                                // On failure the active flag is rolled back. The service lease is
                                // cleared only if it still belongs to this start.
                                synchronized (InterviewBackgroundService.stateLock) {
                                    InterviewBackgroundService.sessionActive = false;
                                    if (lease.equals(InterviewBackgroundService.sessionLeaseId)) {
                                        InterviewBackgroundService.sessionLeaseId = null;
                                    }
                                }
                                // A SecurityException yields fgs_security_exception, an
                                // IllegalStateException yields fgs_illegal_state, and any other
                                // Throwable yields fgs_start_failed.
                                errorCode = e instanceof SecurityException ? "fgs_security_exception"
                                    : e instanceof IllegalStateException ? "fgs_illegal_state" : "fgs_start_failed";
                                Log.w("InterviewBgService", "Failed to start foreground service (" + errorCode + "): " + e.getMessage());
                            }
                        }
                    } else {
                        errorCode = "microphone_permission_denied";
                    }
                }
                // For example, a start without requiresMicrophone answers active false and
                // errorCode null. With the microphone denied it answers active false and errorCode
                // microphone_permission_denied.
                boolean active = requiresMicrophone && errorCode == null;
                // The channel's lease is cleared only while it is still the one this start stored.
                if (errorCode != null && lease.equals(session.leaseId)) {
                    session.leaseId = null;
                }
                // A HashMap is used because errorCode may be null, and Map.of would reject a null
                // value.
                Map<String, Object> reply = new HashMap<>();
                reply.put("active", active);
                // The generation is sent back as a long; the tests expect 1L after the first
                // start.
                reply.put("generation", nextGeneration);
                reply.put("notificationPermissionGranted", notificationsGranted);
                reply.put("errorCode", errorCode);
                result.success(reply);
                return;
            }
            default:
                result.notImplemented();
        }
    }

    // Serves the audio engine channel. ChannelException becomes an error with its code, message and
    // recoverable flag, and any other Throwable becomes native_error.
    private void handleAudioCall(MethodCall call, MethodChannel.Result result) {
        // The engine reference is read before the disposed check and is used by every case below.
        MicPermissionChannel channel = (MicPermissionChannel) target;
        AudioEngine engine = channel.audioEngine;
        if (channel.disposed) {
            result.error("disposed", "Mock interview audio was disposed.", null);
            return;
        }
        try {
            switch (call.method) {
                case "checkSupport":
                    // Answered from AudioEngine's static capabilities, without using the engine
                    // instance.
                    result.success(AudioEngine.capabilities());
                    break;
                case "checkPermission":
                    // The status is a string such as "undetermined" or "granted", as the tests
                    // show.
                    result.success(MapsKt.mapOf(new Pair("status", engine.microphonePermission())));
                    break;
                case "requestPermission":
                    // The result is handed over, so no answer is sent here. The reply comes once
                    // the activity receives the permission outcome.
                    channel.requestMicrophonePermission(result);
                    break;
                case "start": {
                    // A clientLeaseId that is not a String fails the cast and is answered as
                    // native_error by the Throwable handler below.
                    String lease = RequestValidation.validateLeaseId((String) MicPermissionChannel.parseArguments(call).get("clientLeaseId"));
                    // Starting while a lease is held stops the running engine first.
                    if (channel.leaseId != null) {
                        engine.stopPlayback();
                        // Clearing the generation first means that if engine.start throws, enqueue
                        // and interrupt answer not_started instead of being accepted for the old
                        // run.
                        channel.generation = null;
                    }
                    // The generation comes from the engine's own reply, and the lease is stored
                    // only after start returns. The first start on a new engine answers generation
                    // 1L in the tests.
                    Map<String, Object> started = engine.start();
                    channel.generation = (Long) started.get("generation");
                    channel.leaseId = lease;
                    result.success(started);
                    break;
                }
                case "enqueue": {
                    Map args = MicPermissionChannel.parseArguments(call);
                    // The generation is checked before the payload is read. So enqueue before
                    // start answers not_started even when pcm is not bytes, as
                    // audioChannelAnswersSupportAndPermission asserts.
                    long generation = checkedGeneration(channel, args);
                    // A responseId that is not a String is passed on as null; isFinal counts only
                    // when it is Boolean.TRUE.
                    Object responseId = args.get("responseId");
                    result.success(engine.enqueueAudio(generation, responseId instanceof String ? (String) responseId : null,
                        MicPermissionChannel.toPcmBytes(args.get("pcm")), Boolean.TRUE.equals(args.get("isFinal"))));
                    break;
                }
                case "interrupt": {
                    Map args = MicPermissionChannel.parseArguments(call);
                    long generation = checkedGeneration(channel, args);
                    Object responseId = args.get("responseId");
                    // Here the response id comes first and the generation second, the opposite
                    // order from enqueueAudio.
                    engine.interrupt(responseId instanceof String ? (String) responseId : null, generation);
                    result.success(null);
                    break;
                }
                case "stop":
                case "dispose": {
                    // Both methods validate the lease the same way before comparing it.
                    String lease = RequestValidation.validateLeaseId((String) MicPermissionChannel.parseArguments(call).get("clientLeaseId"));
                    // Only the caller holding the current lease stops or disposes the engine.
                    if (Objects.equals(channel.leaseId, lease)) {
                        if ("stop".equals(call.method)) {
                            engine.stopPlayback();
                        } else {
                            engine.dispose();
                        }
                        // After stop or dispose, enqueue and interrupt answer not_started until
                        // the next start.
                        channel.generation = null;
                        channel.leaseId = null;
                    }
                    result.success(null);
                    break;
                }
                default:
                    result.notImplemented();
            }
        } catch (ChannelException e) {
            // The recoverable flag is sent in the error details map under the key "recoverable".
            result.error(e.code, e.message, MapsKt.mapOf(new Pair("recoverable", e.recoverable)));
        } catch (Throwable th) {
            // Falls back to a fixed message when the Throwable carries none.
            result.error("native_error", th.getMessage() != null ? th.getMessage() : "Android audio operation failed.", null);
        }
    }

    // enqueue and interrupt need a started engine and the caller's generation must be the current one.
    private static long checkedGeneration(MicPermissionChannel channel, Map args) throws ChannelException {
        // Any error from parseGeneration comes before the not_started check. With the engine on
        // generation 1, a caller sending 2 gets stale_generation from checkGeneration.
        long generation = MicPermissionChannel.parseGeneration(args);
        if (channel.generation == null) {
            throw new ChannelException("not_started", "The Android audio engine is not running.", false);
        }
        RequestValidation.checkGeneration(generation, channel.generation);
        return generation;
    }
}
