/*
 * A home-screen widget that shows the VPN status and the saved server name, and turns the VPN on
 * or off with a tap. Every redraw goes through onUpdate, which builds RemoteViews for each widget
 * id from a VpnManager created on first use; that manager reads the last saved config. Taps on the
 * power button come back to onReceive as a toggle broadcast, which disconnects or reconnects
 * through that manager. An update broadcast, or a toggle with no config, just redraws every
 * instance through forceUpdate. Without a saved config the widget shows a placeholder that opens
 * MainActivity.
 */
package com.calnetia;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.yandex.metrica.YandexMetrica;

/**
 * Implementation of App Widget functionality.
 */
public class VPNWidget extends AppWidgetProvider {
    /**
     * Broadcast action that makes onReceive redraw every widget instance. It is public, unlike the
     * toggle action, so it can be sent from outside this class.
     */
    public static final String UPDATE_STATUS_ACTION = "com.trustvpn.updateVPNStatus";
    /**
     * Action set on the power button's broadcast, which onReceive treats as connect-or-disconnect.
     */
    private static final String TOGGLE_VPN_ACTION = "com.trustvpn.startVPNAction";
    /**
     * Created on first use by updateAppWidget or onReceive. setUpViews reads config and status
     * from it and needs it to be non-null.
     */
    private VpnManager vpnManager;

    void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                         int appWidgetId) {
        // The widget may be called without a VpnManager instance, so create one when missing
        if (vpnManager == null) {
            Log.d("Widget", "VPNManager is null");
            vpnManager = new VpnManager(context);
        }

        // Construct the RemoteViews object

        appWidgetManager.updateAppWidget(appWidgetId, setUpViews(context, appWidgetId));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        logEvent("Widget Enabled");
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Both action checks need a non-null action, so the tap intent built while CONNECTING,
        // which has no action, changes nothing here.
        if (action != null && action.equals(TOGGLE_VPN_ACTION)) {
            if (this.vpnManager == null) {
                this.vpnManager = new VpnManager(context);
            }
            // With no saved config there is nothing to connect to, so the widget is only redrawn,
            // which shows the placeholder.
            if (this.vpnManager.hasConfig()) {
                if (this.vpnManager.isConnected()) {
                    this.vpnManager.disconnect();
                } else {
                    this.vpnManager.prepare();
                    // connectLast reuses the config this manager loaded or last used. The
                    // hasConfig check above already rules out the case where it would do nothing.
                    this.vpnManager.connectLast();

                    logEvent("VPN Connect Via Widget");
                }
            } else {
                this.forceUpdate(context);
            }
        }

        if (action != null && action.equals(UPDATE_STATUS_ACTION)) {
            Log.d("Widget", "Got intent with extra: " + intent.getStringExtra("status"));
            this.forceUpdate(context);
        }

        // The base class turns the standard widget broadcasts, such as update and enable, into
        // calls to onUpdate and onEnabled.
        super.onReceive(context, intent);
    }

    private void forceUpdate(Context context) {
        ComponentName thisWidget = new ComponentName(context, VPNWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Collects the ids of every placed instance of this provider so the redraw reaches all of
        // them. An empty array makes onUpdate do nothing.
        int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

        this.onUpdate(context, appWidgetManager, ids);
    }

    private RemoteViews setUpViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.vpn_widget);

        VPNConfig config = this.vpnManager.getConfig();
        // If There is no config => user need to configure it on Main Activity
        if (config != null) {
            VPNProvider.VPNStatus status = this.vpnManager.getStatus();

            int color;
            String message; // connected, disconnected, etc.
            int btnDrawable;
            // Only CONNECTED and CONNECTING get their own text, color and icon. DISCONNECTED and
            // any other status fall to the default branch.
            switch (status) {
                case CONNECTED:
                    message = context.getString(R.string.vpn_connected);
                    color = Color.parseColor("#67DEAB");
                    btnDrawable = R.drawable.ic_power_on;
                    break;
                case CONNECTING:
                    message = context.getString(R.string.connecting);
                    color = Color.parseColor("#B4B4B4");
                    btnDrawable = R.drawable.ic_power_pending;
                    break;
                case DISCONNECTED:
                default:
                    message = context.getString(R.string.vpn_disconnected);
                    color = Color.parseColor("#F0734A");
                    btnDrawable = R.drawable.ic_power_off;
            }

            Intent intent = new Intent(context, VPNWidget.class);
            if (status != VPNProvider.VPNStatus.CONNECTING) {
                // If status is connecting we need to disable actions
                intent.setAction(TOGGLE_VPN_ACTION);
            }

            // The request code is the widget id, so each placed widget keeps its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras in place on each redraw.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setTextViewText(R.id.widget_status, message);
            views.setTextColor(R.id.widget_status, color);
            views.setTextViewText(R.id.widget_country, config.getServerName());
            views.setImageViewResource(R.id.widget_toggle_btn, btnDrawable);
            views.setImageViewResource(R.id.widget_change_server_btn, R.drawable.globe);
            // Placeholder and content are switched together, so only one of them is visible at a
            // time.
            views.setViewVisibility(R.id.widget_placeholder, View.GONE);
            views.setViewVisibility(R.id.widget_content, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.widget_toggle_btn, pendingIntent);

            // Start the React Native activity from the widget through a deep link
            Intent activityIntent = new Intent(Intent.ACTION_VIEW);
            activityIntent.setData(Uri.parse("trustvpn://SwitchCountry"));
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The request code is derived from the widget id, so each widget keeps its own
            // deep-link PendingIntent.
            PendingIntent activityPendingIntent = PendingIntent.getActivity(context, appWidgetId * 13, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.widget_change_server_group, activityPendingIntent);
            // The server group and its globe button open the same deep link.
            views.setOnClickPendingIntent(R.id.widget_change_server_btn, activityPendingIntent);
        } else {
            // Swaps the content for the placeholder, whose tap opens MainActivity.
            views.setViewVisibility(R.id.widget_placeholder, View.VISIBLE);
            views.setViewVisibility(R.id.widget_content, View.GONE);
            Intent intent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.widget_placeholder, pendingIntent);
        }

        return views;
    }

    /**
     * Wraps the analytics call so a failure there never interrupts widget handling.
     */
    private void logEvent(String eventName) {
        try {
            YandexMetrica.reportEvent(eventName);
        } catch (Exception e) {
            // Analytics failures are ignored
        }
    }
}
