/*
 * Posts a notification handed over in a broadcast intent, and creates notification channels for
 * this and other classes. onReceive reads a prebuilt Notification and its id from the intent
 * extras, makes sure the default high-importance channel exists, stamps the time and posts it. The
 * VPN service also calls createNotificationChannel for its low-importance status channel.
 */
package com.calnetia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class NotificationsPublisher extends BroadcastReceiver {

    public NotificationsPublisher() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without this extra nothing is posted, so such an intent does nothing.
        Notification notification = intent.getParcelableExtra("extra-notification");
        if (notification != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            createNotificationChannel(context, "default-notifications", "Default");
            // A missing id falls back to 0, so notifications sent without one replace each other.
            int notificationId = intent.getIntExtra("extra-notification-id", 0);
            // Stamps the delivery time rather than the time the notification was built.
            notification.when = System.currentTimeMillis();
            notificationManager.notify(notificationId, notification);
        }
    }

    public static String createNotificationChannel(Context pContext, String pChannelId, String pChannelName) {
        return createNotificationChannel(pContext, pChannelId, pChannelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static String createNotificationChannel(Context pContext, String pChannelId, String pChannelName, int pImportance) {
        NotificationManager notificationManager = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on earlier versions the id is still returned, so
        // callers can pass it on unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel =
                    new NotificationChannel(pChannelId, pChannelName, pImportance);
            notificationManager.createNotificationChannel(mChannel);
        }
        return pChannelId;
    }
}
