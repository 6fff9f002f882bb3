/*
 * Notifications and events of the background interview session: the notification channel, the
 * ongoing notification with its end action, the note shown once the user ended the interview,
 * events posted on the main thread to InterviewBackgroundService.eventSink, the session's alerts,
 * and the stop of the service for a lease.
 */
package notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.ImageFactory;

import com.velnenex.mianshidashi.InterviewBackgroundService;
import com.velnenex.mianshidashi.MainActivity;
import com.velnenex.mianshidashi.R;

import java.util.Map;

/**
 * Static helpers only; the private constructor prevents instances, and the session state they read
 * lives in InterviewBackgroundService's static fields.
 */
public final class BackgroundNotifications {
    /**
     * Channel for the ongoing session notification, created with low importance; alerts use the
     * separate high-importance channel below.
     */
    public static final String CHANNEL_ID = "interview_background";
    public static final String ALERT_CHANNEL_ID = "interview_background_alerts";

    private BackgroundNotifications() {
    }

    /**
     * Checks the app-wide notification switch. Refresh and alert posting are skipped when it is
     * off, and start reports its value to Dart.
     */
    public static boolean areEnabled(Context context) {
        return manager(context).areNotificationsEnabled();
    }

    /**
     * Channels exist only on Android O and newer, so nothing is created on older versions. Both
     * channels are named after the notification title current at the time of the call.
     */
    public static void init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager(context).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                InterviewBackgroundService.notificationTitle, NotificationManager.IMPORTANCE_LOW));
            manager(context).createNotificationChannel(new NotificationChannel(ALERT_CHANNEL_ID,
                InterviewBackgroundService.notificationTitle, NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Reads the title, text and end label at build time, so callers change those fields first and
     * then call refresh. The content intent reopens MainActivity with request code 0, and the end
     * button uses request code 1.
     */
    public static Notification buildNotification(Context context) {
        Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_interview_mic)
            .setContentTitle(InterviewBackgroundService.notificationTitle)
            .setContentText(InterviewBackgroundService.notificationText)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
            .addAction(new Notification.Action.Builder(null, InterviewBackgroundService.endActionLabel,
                endIntent(context, 1)).build());
        return builder.build();
    }

    /**
     * Lease and generation are copied into the intent when it is built. FLAG_UPDATE_CURRENT
     * replaces the extras of an existing PendingIntent with the same request code, so a rebuilt
     * notification carries the current lease.
     */
    public static PendingIntent endIntent(Context context, int requestCode) {
        Intent end = new Intent(context, InterviewBackgroundService.class)
            .setAction("com.velnenex.mianshidashi.action.BG_INTERVIEW_END")
            .putExtra("session_lease_id", InterviewBackgroundService.sessionLeaseId)
            .putExtra("generation", InterviewBackgroundService.generation);
        return PendingIntent.getService(context, requestCode, end,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Refreshes the ongoing notification, id 41001. */
    public static void refresh(Context context) {
        if (areEnabled(context)) {
            // Notifying again under the same id replaces the notification in place.
            manager(context).notify(41001, buildNotification(context));
        }
    }

    public static void showEndNotification(Context context) {
        // Reuses id 41001, so the end note replaces the ongoing notification and shows the end
        // label as its text. Unlike refresh, it does not check whether notifications are enabled.
        manager(context).notify(41001, new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_interview_mic)
            .setContentTitle(InterviewBackgroundService.notificationTitle)
            .setContentText(InterviewBackgroundService.endActionLabel)
            .build());
    }

    /**
     * Posts an alert; each alert id keeps the notification id it got first, so reposting an id
     * replaces its alert. The id is also the content intent's request code, and id + 1000 the end
     * action's.
     */
    public static void postAlert(Context context, String alertId, String title, String body, String endLabel) {
        // For example, the first key "a" gets 41002 and alertCount becomes 1, and a later "b" gets
        // 41003. "a" again gets 41002, with end-action request code 42002.
        int id = InterviewBackgroundService.alertNotificationIds.computeIfAbsent(alertId,
            key -> 41002 + InterviewBackgroundService.alertCount++);
        Intent open = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder builder = new Notification.Builder(context, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_interview_mic)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setPriority(Notification.PRIORITY_HIGH)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // A null label leaves the alert without an end button.
        if (endLabel != null) {
            builder.addAction(new Notification.Action.Builder(null, endLabel, endIntent(context, id + 1000)).build());
        }
        manager(context).notify(id, builder.build());
    }

    public static void cancelAlerts(Context context) {
        // Cancels every id assigned so far. The map keeps its entries, so a later alert with a
        // known key reuses its number.
        for (int id : InterviewBackgroundService.alertNotificationIds.values()) {
            manager(context).cancel(id);
        }
    }

    public static void sendEvent(Map event) {
        // Moves to the main handler. The sink is read when the task runs, and the event is dropped
        // if no sink is set at that moment.
        InterviewBackgroundService.mainHandler.post(() -> {
            ImageFactory sink = InterviewBackgroundService.eventSink;
            if (sink != null) {
                sink.send(event);
            }
        });
    }

    /** Ends the session and stops the service; a null lease stops whatever session is active. */
    public static void endSession(Context context, String leaseId) {
        // For example, with "lease-1" stored, endSession(context, "lease-2") returns without
        // change, while "lease-1" or null clears the session.
        synchronized (InterviewBackgroundService.stateLock) {
            if (leaseId != null && InterviewBackgroundService.sessionLeaseId != null
                && !leaseId.equals(InterviewBackgroundService.sessionLeaseId)) {
                return;
            }
            InterviewBackgroundService.sessionActive = false;
            InterviewBackgroundService.sessionLeaseId = null;
        }
        // The capture is stopped outside the lock and only when a service instance exists; a
        // mismatched lease has already returned above.
        InterviewBackgroundService service = InterviewBackgroundService.instance;
        if (service != null) {
            service.stopCapture();
        }
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
