/*
 * Runs the VPN as the core OpenVPN service does, but adds its own foreground notification and
 * reports each state change to VPNWidget. onStartCommand handles the stop action itself. For other
 * intents it records the server name from a "name" extra and then delegates to the core.
 * updateState broadcasts the raw level to the widget and refreshes the notification text, except
 * when the VPN is disconnected or authentication has failed. The title comes from the last "name"
 * extra and otherwise falls back to the "localizedCountry" value that VPNConfig.save stores.
 */
package com.calnetia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import de.blinkt.openvpn.core.VpnStatus;

public class OpenVPNService extends de.blinkt.openvpn.core.OpenVPNService {

    /**
     * Every startForeground call passes this same ID, so each showNotification replaces the one
     * existing notification.
     */
    private final int FOREGROUND_NOTIFICATION_ID = 99;
    private final String SERVICE_NOTIFICATION_CHANNEL_ID = "service-notification-channel";
    private final String SERVICE_NOTIFICATION_CHANNEL_NAME = "VPN Status";
    /**
     * Cached title. Once it is set, preferences are not read again, and only a later start intent
     * with a "name" extra replaces it.
     */
    private String lastTitle = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action returns before reaching super, so the core never handles it.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("de.blinkt.openvpn.STOP_SERVICE")) {
            // The stop call is skipped when there is no management interface, but foreground is
            // still removed.
            if (getManagement() != null) {
                getManagement().stopVPN(false);
            }
            // manually stop foreground
            stopForeground(true);
            return START_NOT_STICKY;
        }
        if (intent != null && intent.hasExtra("name")) {
            lastTitle = intent.getStringExtra("name");
        }
        int result = super.onStartCommand(intent, flags, startId);
        // When the core returns START_NOT_STICKY, no "connecting" notification is posted.
        if (result != START_NOT_STICKY) {
            showNotification(getNotificationTitle(), getString(R.string.connecting));
        }
        return result;
    }

    @Override
    public void updateState(String state, String logmessage, int resid, VpnStatus.ConnectionStatus level) {
        // The core processes the state first, and only then are the widget and the notification
        // updated.
        super.updateState(state, logmessage, resid, level);

        // Let our widget know about state changes
        Intent intent = new Intent(VPNWidget.UPDATE_STATUS_ACTION);
        // An explicit component, so only VPNWidget receives this broadcast, and only if it holds
        // ACCESS_NETWORK_STATE.
        intent.setComponent(new ComponentName(this, VPNWidget.class));
        intent.putExtra("status", level.toString());
        intent.putExtra("detailstatus", state);
        sendBroadcast(intent, "android.permission.ACCESS_NETWORK_STATE");
        Log.d("Widget", "Sent broadcast with status: " + level.toString());
        // For these two levels the notification is left as it was, while the widget has already
        // been told.
        if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED ||
                level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
            return;
        }

        // Utils.convertStatus reduces the level to a string constant, and any value other than
        // connected or connecting shows the disconnected text.
        String currentStatus = Utils.convertStatus(level);
        String content;
        switch (currentStatus) {
            case Utils.CONNECTED:
                content = getString(R.string.vpn_connected);
                break;
            case Utils.CONNECTING:
                content = getString(R.string.connecting);
                break;
            default:
                content = getString(R.string.vpn_disconnected);
                break;
        }
        showNotification(getNotificationTitle(), content);
    }

    private void showNotification(String title, String message) {
        Notification.Builder notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_transparent);
        // Context.getColor requires API 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(getColor(R.color.COLOR_LOGO));
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);

        notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        // On API 26 and above a channel is required. Low importance there matches the low priority
        // set for older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = NotificationsPublisher.createNotificationChannel(this, SERVICE_NOTIFICATION_CHANNEL_ID, SERVICE_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            notificationBuilder.setChannelId(channelId);
        }

        // Calling this repeatedly both keeps the service in the foreground and updates the
        // notification in place.
        startForeground(FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());
    }

    private String getNotificationTitle() {
        if (lastTitle == null) {
            // Uses the server name saved by VPNConfig.save, or the fixed default string when
            // nothing has been saved.
            lastTitle = getSharedPreferences("vpn_credentials", MODE_PRIVATE).getString("localizedCountry", "TrustVPN");
        }
        return lastTitle;
    }
}
