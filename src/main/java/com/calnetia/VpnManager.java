/*
 * Starts connects on the WireGuard or OpenVPN provider chosen by the current config and follows
 * their results through onStateChange, which both providers call back. A fresh connect resets the
 * retry count and the log, and arms a 15-second timeout on the main thread. When an attempt that
 * is still in progress drops to DISCONNECTED inside its window, onStateChange starts a retry
 * through the private connect, which keeps the count and the log. Each status line is added to the
 * log and sent as a VPNStatusChange event to the emitter, if one is set.
 */
package com.calnetia;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.network.NetworkingModule;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.annotation.Nullable;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/**
 * Chooses the provider by the config's protocol, retries failed attempts, enforces a connect
 * timeout and keeps a text log of the last connect and its retries.
 */
public class VpnManager implements VPNProvider.VPNStateListener {
    private static final String TAG = VpnManager.class.getSimpleName();
    /**
     * Milliseconds. Used both as the timeout delay and as the window in which a drop still counts
     * as a failed attempt that is worth retrying.
     */
    private static final int MAX_DURATION = 15000;
    /**
     * Retry limit. disconnect sets the counter to this value so that no retry follows.
     */
    private static final int RECONNECT_NUMBER = 3;
    /**
     * Retries made for the current connect. A fresh connect resets it to 0, onStateChange raises
     * it, and a retry keeps it.
     */
    private int reconnectAttempt = 0;

    private String lastConnectLog = "";
    private VPNConfig config;
    private OpenVPNProvider openVPNProvider;
    private WireguardProvider wgProvider;
    private Context context;
    private Handler timeoutHandler;
    /**
     * Last status handled by onStateChange, or CONNECTING while a retry runs. It starts as null,
     * which the checks treat like a connect in progress.
     */
    private VPNProvider.VPNStatus lastConnectionStatus;
    private VPNEventEmitter eventEmitter;
    private LimitedUseNotificator notificator;
    /**
     * Reset on every connect, retries included, so each attempt gets its own 15-second window in
     * onStateChange.
     */
    private long startedConnectAt;

    public VpnManager(Context context) {
        this.context = context;
        this.openVPNProvider = new OpenVPNProvider(context);
        this.openVPNProvider.setOnStateChangeListener(this);

        this.wgProvider = new WireguardProvider(context);
        this.wgProvider.setOnStateChangeListener(this);
        this.notificator = new LimitedUseNotificator(this.context);

        // May be null when nothing was saved. The status methods then report DISCONNECTED or
        // false.
        config = VPNConfig.getLastSavedConfig(this.context);
    }

    public void setEventEmitter(VPNEventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public VPNProvider.VPNStatus getStatus() {
        if (this.config == null) {
            return VPNProvider.VPNStatus.DISCONNECTED;
        }

        return this.getProvider().getStatus();
    }

    public boolean isConnected() {
        if (this.config == null) {
            return false;
        }

        return this.getProvider().getStatus() == VPNProvider.VPNStatus.CONNECTED;
    }

    /**
     * Returns the system consent Intent if the user still has to approve VPN use, or null once VPN
     * use is approved. Whether to launch it is left to the caller.
     */
    public Intent prepare() {
        return VpnService.prepare(this.context);
    }

    public void connect(VPNConfig config) {
        // Replacing the config first makes getProvider follow the new protocol before the attempt
        // starts.
        this.config = config;
        this.connect(config, false);
    }

    private VPNProvider getProvider() {
        if (this.config == null) {
            return null;
        }

        // Any protocol other than WIREGUARD uses the OpenVPN provider.
        if (this.config.getProtocol() == VPNProtocol.WIREGUARD) {
            return this.wgProvider;
        } else {
            return this.openVPNProvider;
        }
    }

    private void connect(VPNConfig config, boolean isReconnect) {
        if (config.isFreeServer() && notificator != null) {
            notificator.enable();
        }

        // Example: a retry after one drop keeps reconnectAttempt at 1, while a connect started by
        // the user sets it back to 0.
        reconnectAttempt = isReconnect ? reconnectAttempt : 0;

        startedConnectAt = System.currentTimeMillis();

        // A retry keeps the log, so it shows the failures that led to it.
        lastConnectLog = isReconnect ? lastConnectLog : "";

        this.getProvider().connect(config.getUsername(), config.getPassword(), config.getConfig());
        // A timeout left from an earlier connect must not cut this one short.
        if (this.timeoutHandler != null) {
            this.timeoutHandler.removeCallbacksAndMessages(null);
        }
        this.timeoutHandler = new Handler(Looper.getMainLooper());
        this.timeoutHandler.postDelayed(() -> {
            // Only an attempt still in progress with no retries made is cut off. After one retry
            // reconnectAttempt is 1 and the timeout does nothing; after disconnect it is 3.
            boolean isntConnectedOrDisconnected = lastConnectionStatus != VPNProvider.VPNStatus.CONNECTED && (lastConnectionStatus != VPNProvider.VPNStatus.DISCONNECTED);
            if (isntConnectedOrDisconnected && reconnectAttempt == 0) {
                addToLog(VPNProvider.VPNStatus.CONNECTING.name(), "Connection took too long time (> 15s)");
                // disconnect spends the retries, so the DISCONNECTED it causes is logged and not
                // retried.
                disconnect();
            }
        }, MAX_DURATION);
    }

    public void connectLast() {
        if (this.hasConfig()) {
            this.connect(this.config);
        }
    }

    public boolean hasConfig() {
        return this.config != null;
    }

    public VPNConfig getConfig() {
        return this.config;
    }

    /**
     * Also cancels the pending timeout so it cannot fire after a manual disconnect, and spends the
     * retries so the resulting DISCONNECTED is not taken for a drop.
     */
    public void disconnect() {
        reconnectAttempt = RECONNECT_NUMBER;
        if (this.config != null) {
            this.getProvider().disconnect();
        }
        if (this.timeoutHandler != null) {
            this.timeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    public String getLastConnectLog() {
        return lastConnectLog;
    }

    public void onStateChange(VPNProvider.VPNStatus vpnStatus, @Nullable String detailStatus) {
        Log.d("StateChange", vpnStatus + " " + detailStatus);
        if (vpnStatus == VPNProvider.VPNStatus.CONNECTED) {
            // Use a fresh connection pool for React Native networking once the VPN is up
            NetworkingModule.setCustomClientBuilder(new NetworkingModule.CustomClientBuilder() {
                @Override
                public void apply(OkHttpClient.Builder builder) {
                    // Each client built after this point gets a new pool, so connections pooled
                    // before the tunnel came up are not reused.
                    builder.connectionPool(new ConnectionPool());
                }
            });
        }

        // A repeated DISCONNECTED is ignored, so it is neither logged nor emitted twice.
        if (vpnStatus == VPNProvider.VPNStatus.DISCONNECTED && lastConnectionStatus == VPNProvider.VPNStatus.DISCONNECTED) {
            return;
        }

        // Time since the latest attempt began; a retry resets the start time.
        long duration = System.currentTimeMillis() - startedConnectAt;

        boolean isConnecting = lastConnectionStatus != VPNProvider.VPNStatus.CONNECTED && lastConnectionStatus != VPNProvider.VPNStatus.DISCONNECTED;
        // Example: an attempt in progress drops to DISCONNECTED after 4000 ms with no retries
        // made. Since 4000 < 15000 and 0 < 3, reconnectAttempt becomes 1 and the log reads
        // "Reconnect attempt #1". A fourth drop, or a drop after 15000 ms, is reported as
        // DISCONNECTED.
        boolean shouldConnect = isConnecting && vpnStatus == VPNProvider.VPNStatus.DISCONNECTED && reconnectAttempt < RECONNECT_NUMBER && duration < MAX_DURATION;

        String statusName;
        String message;
        if (shouldConnect) {
            reconnectAttempt++;
            statusName = VPNProvider.VPNStatus.CONNECTING.name();
            message = "Reconnect attempt #" + reconnectAttempt;
        } else {
            statusName = vpnStatus.name();
            message = detailStatus;
        }

        addToLog(statusName, message);
        emitStatusEvent(statusName, message);
        // Recorded after the checks above, which compare against the previous status, and before a
        // retry, whose own states follow it. A retry counts as still connecting.
        this.lastConnectionStatus = shouldConnect ? VPNProvider.VPNStatus.CONNECTING : vpnStatus;
        if (shouldConnect) {
            connect(this.config, true);
        }
    }

    public void onNetworkAvailabilityChange(boolean isAvailable) {
        WritableMap map = new WritableNativeMap();
        // Sent as a NetworkLost event, where isLost is the inverse of the availability flag.
        map.putBoolean("isLost", !isAvailable);
        emitEvent("NetworkLost", map);
    }

    private void emitEvent(String eventName, WritableMap params) {
        // Without an emitter the events are dropped; the widget creates its manager without one.
        if (this.eventEmitter != null) {
            this.eventEmitter.emitEvent(eventName, params);
        }
    }

    private void emitStatusEvent(String vpnStatus, String message) {
        WritableMap map = new WritableNativeMap();
        map.putString("status", vpnStatus);
        map.putString("message", message);
        this.emitEvent("VPNStatusChange", map);
    }

    private void addToLog(String vpnStatus, String message) {
        String logLine = vpnStatus + ": " + message;
        // The kk pattern gives the hour of the day as 01 to 24.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        String date = simpleDateFormat.format(cal.getTime());
        // Each entry starts on a new line, so the log text begins with a newline.
        lastConnectLog = lastConnectLog + "\n" + "[" + date + "]" + " " + logLine;
    }

    /**
     * Implemented by VpnModule, which forwards the events to JavaScript.
     */
    public interface VPNEventEmitter {
        void emitEvent(String eventName, WritableMap params);
    }
}
