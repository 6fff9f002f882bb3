/*
 * Keeps an interview recording session alive in a microphone-type foreground service while the app
 * is in the background. Session state lives in static volatile fields guarded by stateLock, so
 * other code marks a session active and sets its lease id and generation before starting the
 * service. onStartCommand promotes the service to foreground, checks that the requested lease
 * matches the active one, takes a partial wake lock and registers an audio-recording callback. An
 * end-action intent, task removal, a failed foreground start or a silencing change may report an
 * event carrying the lease id and generation. stopCapture then tears down the callback, wake lock,
 * foreground state and notification and stops the service.
 */
package com.velnenex.mianshidashi;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import app.audio.RecordingConfigCallback;

import app.util.ImageFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import notifications.BackgroundNotifications;

public final class InterviewBackgroundService extends Service {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so an
     * older instance's teardown cannot wipe a newer one.
     */
    public static volatile InterviewBackgroundService instance;
    /**
     * Cleared together with sessionLeaseId under stateLock when the task is removed or the
     * foreground start fails; onStartCommand reads it before starting capture.
     */
    public static volatile boolean sessionActive;
    /**
     * Reset to false under stateLock on every start command that is not the end action, and again
     * in onDestroy.
     */
    public static volatile boolean stopRequested;
    /**
     * Every event sent from this class pairs this value with generation.
     */
    public static volatile String sessionLeaseId;
    public static volatile long generation;
    public static volatile boolean isWarning;
    /**
     * Assigned by MainActivity when the Flutter engine is configured and set back to null when it
     * is destroyed; onTaskRemoved uses it directly when already on the main thread.
     */
    public static volatile ImageFactory eventSink;
    public static int alertCount;
    /**
     * Main-looper handler that runs the delayed end-action runnable and delivers audio-recording
     * callbacks.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Object stateLock = new Object();
    public static volatile String notificationTitle = "\u9762\u8bd5\u5927\u5e08 \u00b7 \u540e\u53f0\u5f55\u97f3\u8fdb\u884c\u4e2d";
    public static volatile String notificationText = "\u5b9e\u65f6\u8f6c\u5199\u4e0e\u8ba1\u8d39\u8fdb\u884c\u4e2d\uff0c\u70b9\u51fb\u8fd4\u56de\u6216\u7ed3\u675f";
    public static volatile String endActionLabel = "\u7ed3\u675f\u9762\u8bd5";
    public static final ConcurrentHashMap<String, Integer> alertNotificationIds = new ConcurrentHashMap<>();

    /**
     * True only after a foreground promotion succeeded, so stopCapture calls stopForeground only
     * in that case.
     */
    public boolean isForeground;
    /**
     * Pending delayed runnable from the last end action, kept so it can be removed by a later end
     * action, stopCapture or onDestroy.
     */
    public Runnable stopRunnable;
    public RecordingConfigCallback recordingCallback;
    /**
     * Last silenced state that was reported; updateClientSilenced sends an event only when the
     * newly computed state differs from it.
     */
    public boolean clientSilenced;
    /**
     * Held only between a successful acquire in onStartCommand and releaseWakeLock.
     */
    public PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        BackgroundNotifications.init(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the pending runnable and releases the callback and wake lock before the shared
        // state is cleared under stateLock.
        if (stopRunnable != null) {
            mainHandler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }
        unregisterRecordingCallback();
        releaseWakeLock();
        synchronized (stateLock) {
            if (instance == this) {
                instance = null;
            }
            stopRequested = false;
        }
        isForeground = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // End action: the null check on intent happens inside the action test, so reaching this
        // body means intent is non-null, which the extra reads below rely on.
        if ("com.velnenex.mianshidashi.action.BG_INTERVIEW_END".equals(intent != null ? intent.getAction() : null)) {
            String currentLease = sessionLeaseId;
            // With no session lease in static state, the lease comes from the intent's extras
            // instead.
            if (currentLease == null) {
                currentLease = intent.getStringExtra("session_lease_id");
            }
            // Generation follows the same source as the lease: the static value when a lease is
            // held, otherwise the intent extra, defaulting to 0.
            long currentGeneration = sessionLeaseId != null
                ? generation
                : intent.getLongExtra("generation", 0L);
            BackgroundNotifications.showEndNotification(this);
            // userEndRequested is sent only when a lease is known from either source.
            if (currentLease != null) {
                BackgroundNotifications.sendEvent(
                    MapsKt.mapOf(
                        new Pair<>("type", "userEndRequested"),
                        new Pair<>("sessionLeaseId", currentLease),
                        new Pair<>("generation", currentGeneration)
                    )
                );
            }
            // Replaces any earlier pending runnable, so repeated end actions leave one runnable,
            // due 3000 ms after the latest.
            if (stopRunnable != null) {
                mainHandler.removeCallbacks(stopRunnable);
            }
            stopRunnable = this::stopCapture;
            mainHandler.postDelayed(stopRunnable, 3000L);
            return START_NOT_STICKY;
        }

        // Any earlier stop request is cleared before the foreground promotion.
        synchronized (stateLock) {
            stopRequested = false;
        }
        Notification notification = BackgroundNotifications.buildNotification(this);
        try {
            // Microphone type is passed from API 30 on; on API 29 it stays 0. API 34+ and API
            // 29–33 pass the type, and older releases call startForeground directly with
            // notification id 41001.
            int fgsType = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(41001, notification, fgsType);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(41001, notification, fgsType);
            } else {
                startForeground(41001, notification);
            }
            isForeground = true;
        } catch (Throwable t) {
            Log.w("InterviewBgService", "ServiceCompat.startForeground failed: " + t.getMessage());
            String currentLease = sessionLeaseId;
            long currentGeneration = generation;
            synchronized (stateLock) {
                sessionActive = false;
                sessionLeaseId = null;
            }
            BackgroundNotifications.sendEvent(
                MapsKt.mapOf(
                    new Pair<>("type", "serviceStoppedUnexpectedly"),
                    new Pair<>("sessionLeaseId", currentLease),
                    new Pair<>("generation", currentGeneration),
                    new Pair<>("reason", "start_foreground_failed")
                )
            );
            stopSelf();
            return START_NOT_STICKY;
        }

        // Capture continues only if a session is active and the intent's lease, when present,
        // equals the current one. A missing extra accepts any active session. With lease A active,
        // an intent carrying B goes to stopCapture.
        String requestedLease = intent != null ? intent.getStringExtra("session_lease_id") : null;
        boolean active;
        synchronized (stateLock) {
            active = sessionActive && (requestedLease == null || Objects.equals(sessionLeaseId, requestedLease));
        }
        if (!active) {
            stopCapture();
            return START_NOT_STICKY;
        }

        try {
            // Drops a lock left from an earlier start, so repeated start commands never hold two
            // locks.
            releaseWakeLock();
            Object powerService = getSystemService(POWER_SERVICE);
            PowerManager powerManager = powerService instanceof PowerManager
                ? (PowerManager) powerService
                : null;
            if (powerManager != null) {
                PowerManager.WakeLock lock =
                    powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mianshidashi:InterviewBackgroundCapture");
                // Not reference-counted, so one release frees it however many times it was
                // acquired.
                lock.setReferenceCounted(false);
                // Timeout of 3 × 3,600,000 + 300,000 = 11,100,000 ms (3 h 5 min); after that the
                // system releases the lock even if releaseWakeLock never runs.
                lock.acquire(3600000L * 3 + 300000L);
                wakeLock = lock;
            }
        } catch (Throwable t) {
            Log.w("InterviewBgService", "Failed to acquire PARTIAL_WAKE_LOCK: " + t.getMessage());
        }

        // Registers at most once while recordingCallback is set, and only on API 29+. Callbacks
        // arrive on the main thread through mainHandler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && recordingCallback == null) {
            Object audioService = getSystemService(AUDIO_SERVICE);
            AudioManager audioManager = audioService instanceof AudioManager
                ? (AudioManager) audioService
                : null;
            if (audioManager != null) {
                // Reset so the first check compares against "not silenced".
                clientSilenced = false;
                recordingCallback = new RecordingConfigCallback(this);
                try {
                    audioManager.registerAudioRecordingCallback(recordingCallback, mainHandler);
                    // The current configurations are checked right away, so a state that is
                    // already silenced gets reported.
                    updateClientSilenced(audioManager.getActiveRecordingConfigurations());
                } catch (Throwable throwable) {
                    Log.w(
                        "InterviewBgService",
                        "Failed to register AudioRecordingCallback: " + throwable.getMessage()
                    );
                    // Cleared on failure so a later start command tries to register again.
                    recordingCallback = null;
                }
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        String currentLease;
        long currentGeneration;
        // Lease and generation are read and the session is cleared in one locked step.
        synchronized (stateLock) {
            currentLease = sessionLeaseId;
            currentGeneration = generation;
            sessionActive = false;
            sessionLeaseId = null;
        }
        if (currentLease != null) {
            Map<String, Object> event = MapsKt.mapOf(
                new Pair<>("type", "serviceStoppedUnexpectedly"),
                new Pair<>("sessionLeaseId", currentLease),
                new Pair<>("generation", currentGeneration),
                new Pair<>("reason", "task_removed")
            );
            // On the main thread the event goes straight to eventSink; from any other thread it
            // goes through BackgroundNotifications.sendEvent.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ImageFactory sink = eventSink;
                if (sink != null) {
                    sink.send(event);
                }
            } else {
                BackgroundNotifications.sendEvent(event);
            }
        }
        stopCapture();
        super.onTaskRemoved(intent);
    }

    // Reports a change when the system silences or unsilences this app's active recordings.
    public final void updateClientSilenced(List<AudioRecordingConfiguration> configurations) {
        // A null or empty list leaves clientSilenced unchanged, so losing every configuration
        // never reports an unsilence.
        if (configurations != null && !configurations.isEmpty()) {
            boolean silenced = false;
            // Silenced if any configuration is silenced; for example, [not silenced, silenced]
            // gives true.
            for (AudioRecordingConfiguration configuration : configurations) {
                if (configuration.isClientSilenced()) {
                    silenced = true;
                    break;
                }
            }
            // Reports only on a transition. shouldResume is always the inverse of interrupted.
            if (silenced != clientSilenced) {
                clientSilenced = silenced;
                String currentLease = sessionLeaseId;
                // The stored state flips even without a lease, so that transition is never
                // reported later.
                if (currentLease != null) {
                    long currentGeneration = generation;
                    BackgroundNotifications.sendEvent(
                        MapsKt.mapOf(
                            new Pair<>("type", "audioInterrupted"),
                            new Pair<>("sessionLeaseId", currentLease),
                            new Pair<>("generation", currentGeneration),
                            new Pair<>("interrupted", silenced),
                            new Pair<>("reason", silenced ? "android_client_silenced" : "android_client_unsilenced"),
                            new Pair<>("shouldResume", !silenced)
                        )
                    );
                }
            }
        }
    }

    /**
     * Teardown called here from onStartCommand and onTaskRemoved. Each step checks its own state,
     * so a second call repeats only the notification cancel and stopSelf.
     */
    public final void stopCapture() {
        if (stopRunnable != null) {
            mainHandler.removeCallbacks(stopRunnable);
            stopRunnable = null;
        }
        unregisterRecordingCallback();
        releaseWakeLock();
        if (isForeground) {
            try {
                stopForeground(STOP_FOREGROUND_REMOVE);
            } catch (Throwable ignored) {
                // Ignore foreground-stop failures; notification cancel and stopSelf still run.
            }
            isForeground = false;
        }
        try {
            // Cancels id 41001, the same id passed to startForeground.
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(41001);
        } catch (Throwable ignored) {
            // Ignore notification-cancel failures during shutdown.
        }
        stopSelf();
    }

    public final void unregisterRecordingCallback() {
        // The field is cleared before unregistering, so a second call does nothing. The API 29
        // check mirrors the registration, which only happens on 29+.
        RecordingConfigCallback callback = recordingCallback;
        if (callback != null) {
            recordingCallback = null;
            clientSilenced = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Object service = getSystemService(AUDIO_SERVICE);
                AudioManager audioManager = service instanceof AudioManager ? (AudioManager) service : null;
                if (audioManager != null) {
                    try {
                        audioManager.unregisterAudioRecordingCallback(callback);
                    } catch (Throwable ignored) {
                        // Ignore unregister failures.
                    }
                }
            }
        }
    }

    public final void releaseWakeLock() {
        // The field is cleared first, so a repeated call finds nothing. isHeld skips a lock that
        // already expired through its timeout.
        PowerManager.WakeLock lock = wakeLock;
        wakeLock = null;
        if (lock != null) {
            try {
                if (lock.isHeld()) {
                    lock.release();
                }
            } catch (Throwable ignored) {
                // Ignore release failures.
            }
        }
    }

}
