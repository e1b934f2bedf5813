package com.calnetia;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Schedules the notice that a free server's use is limited; NotificationsPublisher posts it when
 * the alarm is due.
 */
public class LimitedUseNotificator {
    private static final int NOTIFICATION_ID = 7;
    /**
     * In milliseconds (30 min) from the connect that enables the notice.
     */
    private static final long NOTICE_DELAY = 30 * 60 * 1000L;

    private final Context context;

    public LimitedUseNotificator(Context context) {
        this.context = context;
    }

    /**
     * The same request code and FLAG_UPDATE_CURRENT make a new call replace the pending notice.
     */
    public void enable() {
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_transparent);
        notificationBuilder.setContentTitle(context.getString(R.string.limited_use_title));
        notificationBuilder.setContentText(context.getString(R.string.limited_use_text));
        notificationBuilder.setAutoCancel(true);
        Intent activityIntent = new Intent(context, MainActivity.class);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, activityIntent, 0));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NotificationsPublisher.createNotificationChannel(context, "default-notifications", "Default"));
        }

        Intent intent = new Intent(context, NotificationsPublisher.class);
        intent.putExtra("extra-notification", notificationBuilder.build());
        intent.putExtra("extra-notification-id", NOTIFICATION_ID);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NOTICE_DELAY, pendingIntent);
    }
}
