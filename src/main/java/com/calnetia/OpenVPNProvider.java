/*
 * Adapts the OpenVPN core library to the app's VPNProvider interface. The constructor subscribes
 * this object to VpnStatus state and log events and binds to the core service. connect launches
 * the tunnel through VPNLaunchHelper using the app's own service subclass, and disconnect sends
 * that subclass a stop action. Library connection levels are turned into VPNStatus by
 * convertStatus, which takes the previously reported status into account. Listener callbacks are
 * posted to the main looper through handler.
 */
package com.calnetia;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import de.blinkt.openvpn.core.LogItem;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

public class OpenVPNProvider implements VPNProvider, VpnStatus.StateListener, VpnStatus.LogListener {

    private final static String TAG = OpenVPNProvider.class.getSimpleName();

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected, so it is null until
     * the bind completes.
     */
    private de.blinkt.openvpn.core.OpenVPNService mService;
    private Context context;
    private VPNStateListener stateListener;
    private Handler handler;
    /**
     * Last status handed to the listener, fed back into convertStatus so ambiguous levels keep a
     * CONNECTED state.
     */
    private VPNStatus lastStatus;
    /**
     * Raw level from the previous updateState, used only to detect the end of a no-network period.
     */
    private VpnStatus.ConnectionStatus lastInternalStatus;

    public OpenVPNProvider(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
        // From here on, updateState and newLog receive the state and log events that VpnStatus
        // dispatches.
        VpnStatus.addStateListener(this);
        VpnStatus.addLogListener(this);

        // bind the service
        Intent intent = new Intent(context, de.blinkt.openvpn.core.OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");

        ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                de.blinkt.openvpn.core.OpenVPNService.LocalBinder binder =
                        (de.blinkt.openvpn.core.OpenVPNService.LocalBinder) service;
                mService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                mService = null;
            }
        };

        // The binding goes through the application context, and BIND_AUTO_CREATE creates the core
        // service if it is not already running.
        context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void connect(String username, String password, String config) {
        // Passing the app's subclass makes the tunnel run in the service that owns the
        // notification and the widget broadcasts.
        VPNLaunchHelper.startOpenVpn(context, username, password, config, com.calnetia.OpenVPNService.class);
    }

    @Override
    public void disconnect() {
        // When VpnStatus reports no active VPN, this does nothing.
        if (isConnected()) {
            // Resolves to com.calnetia.OpenVPNService, whose onStartCommand intercepts the
            // STOP_SERVICE action.
            Intent intent = new Intent(context, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.STOP_SERVICE");
            context.startService(intent);
        }
    }

    @Override
    public void setOnStateChangeListener(VPNStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public VPNStatus getStatus() {
        // The library's current level is combined with lastStatus, so a reconnecting level reached
        // after CONNECTED still reads as CONNECTED.
        return convertStatus(VpnStatus.getStatus(), this.lastStatus);
    }

    private boolean isConnected() {
        return VpnStatus.isVPNActive();
    }

    @Override
    public void updateState(String state, String message, int resid, VpnStatus.ConnectionStatus level) {
        if (handler == null) {
            Log.e(TAG, "Connection handler was released (== null)");
            return;
        }

        if (stateListener != null) {
            // Runs on the calling thread, not through handler. Each NONETWORK update reports
            // false, and true is reported only on the first update after one. For example,
            // NONETWORK then CONNECTED gives false, then true.
            if (level == VpnStatus.ConnectionStatus.LEVEL_NONETWORK) {
                stateListener.onNetworkAvailabilityChange(false);
            } else if (this.lastInternalStatus == VpnStatus.ConnectionStatus.LEVEL_NONETWORK) {
                stateListener.onNetworkAvailabilityChange(true);
            }
        }

        final String logMessage = VpnStatus.getLastCleanLogMessage(context);
        // Both values are captured before posting, and lastStatus is updated only afterwards, so
        // the mapping uses the status reported before this event.
        final VPNStatus status = convertStatus(level, this.lastStatus);
        handler.post(() -> {
            // The listener is read when the runnable executes, so a listener replaced or cleared
            // in the meantime decides who receives the event.
            VPNStateListener listener = stateListener;
            if (listener != null) {
                listener.onStateChange(status, logMessage);
            }
        });
        this.lastStatus = status;
        this.lastInternalStatus = level;
    }

    @Override
    public void newLog(LogItem logItem) {
        if (handler == null) {
            Log.e(TAG, "Connection handler was released (== null)");
            return;
        }

        // Error lines and the TCP connection attempt line are both reported as CONNECTING, with
        // the log text as the message, whatever the current state is.
        if (logItem.getLogLevel() == VpnStatus.LogLevel.ERROR || logItem.toString().contains("Attempting to establish TCP connection")) {
            handler.post(() -> {
                VPNStateListener listener = stateListener;
                if (listener != null) {
                    listener.onStateChange(VPNStatus.CONNECTING, logItem.toString());
                }
            });
        }
    }

    /**
     * LEVEL_CONNECTED maps to CONNECTED and LEVEL_NOTCONNECTED maps to DISCONNECTED. Any other
     * level maps to CONNECTED if lastStatus was CONNECTED, otherwise to CONNECTING.
     */
    public VPNStatus convertStatus(VpnStatus.ConnectionStatus status, VPNStatus lastStatus) {
        VPNStatus vpnStatus;
        switch (status) {
            case LEVEL_CONNECTED:
                vpnStatus = VPNStatus.CONNECTED;
                break;
            case LEVEL_NOTCONNECTED:
                vpnStatus = VPNStatus.DISCONNECTED;
                break;
            default:
                if (lastStatus == VPNStatus.CONNECTED) {
                    vpnStatus = VPNStatus.CONNECTED;
                } else {
                    vpnStatus = VPNStatus.CONNECTING;
                }
                break;
        }
        return vpnStatus;
    }
}
