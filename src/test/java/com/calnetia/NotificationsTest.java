/*
 * Checks the limited-use notice end to end. A connect to a free server schedules one alarm, and
 * firing that alarm makes NotificationsPublisher post the notice on the default channel, with a
 * tap that opens MainActivity. The second test drives the publisher directly with broadcasts, one
 * of which lacks a notification.
 */
package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final RunningApp js = new RunningApp();
    private final ShadowNotificationManager notifications = shadowOf(js.app.getSystemService(NotificationManager.class));

    @Test
    public void aFreeServerConnectSchedulesTheNoticeThatIsPostedWhenDue() throws Exception {
        js.connect(RunningApp.options("openvpn", "client\n", true));
        // Connecting twice still leaves one alarm, because both schedules use the same request
        // code and the later one replaces the earlier.
        js.connect(RunningApp.options("openvpn", "client\n", true));

        ShadowAlarmManager alarms = shadowOf(js.app.getSystemService(AlarmManager.class));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Sending the alarm's PendingIntent fires it without waiting out the delay; idling the
        // main looper then delivers the broadcast.
        alarms.getNextScheduledAlarm().operation.send();
        RunningApp.idle();

        Notification notice = notifications.getAllNotifications().get(0);
        assertEquals("default-notifications", notice.getChannelId());
        assertEquals(js.app.getString(R.string.limited_use_text), notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void thePublisherPostsTheCarriedNotificationUnderItsIdAndNothingWithout() {
        Notification notification = new Notification.Builder(js.app, "default-notifications").setContentTitle("Hello").build();
        // This broadcast carries only an id and no notification. The single notification posted,
        // under id 42, shows that nothing was posted for it.
        js.app.sendBroadcast(new Intent(js.app, NotificationsPublisher.class).putExtra("extra-notification-id", 3));
        js.app.sendBroadcast(new Intent(js.app, NotificationsPublisher.class)
                .putExtra("extra-notification", notification).putExtra("extra-notification-id", 42));
        RunningApp.idle();

        assertEquals(1, notifications.size());
        assertEquals("Hello", notifications.getNotification(42).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("default-notifications", notifications.getNotification(42).getChannelId());
        assertTrue(notifications.getNotificationChannels().stream().anyMatch(c -> c.getId().equals("default-notifications")));
    }
}
