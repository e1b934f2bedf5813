/*
 * Runs WireGuard tunnels through the library's GoBackend, with this object serving as the Tunnel
 * the backend brings up and down. connect parses the config and starts the tunnel on a new thread,
 * and the backend reports tunnel changes through onStateChange(State), which maps them to
 * VPNStatus and passes them to the listener. setOnStateChangeListener must be called before
 * connect, because connect and onStateChange both call the listener without a null check.
 */
package com.calnetia;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class WireguardProvider implements VPNProvider, Tunnel {
    private Thread thread;
    private VPNStateListener stateListener;
    private GoBackend backend;
    private Context context;

    public WireguardProvider(Context context) {
        this.context = context;
        this.backend = new GoBackend(context);
    }

    /**
     * Username and password are not used. The config string is parsed as a WireGuard text config,
     * and CONNECTING is reported before parsing. A config that does not parse, or a tunnel that
     * does not come up, is reported as DISCONNECTED.
     */
    public void connect(String username, String password, String config) {
        try {
            this.stateListener.onStateChange(VPNStatus.CONNECTING, null);
            Config tunnelConfig = Config.parse(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
            final WireguardProvider self = this;

            // Bring the tunnel up off the calling thread
            this.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // setState can block while the tunnel comes up, so it runs on this worker
                        // thread; a failure here reaches the listener from this thread.
                        backend.setState(self, State.UP, tunnelConfig);
                    } catch (Exception e) {
                        e.printStackTrace();
                        stateListener.onStateChange(VPNStatus.DISCONNECTED, e.toString());
                    }
                }
            });

            this.thread.start();
        } catch (Exception e) {
            e.printStackTrace();
            this.stateListener.onStateChange(VPNStatus.DISCONNECTED, e.toString());
        }
    }

    public void disconnect() {
        try {
            // Errors are only printed, so a failed shutdown reports no status to the listener.
            this.backend.setState(this, State.DOWN, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnStateChangeListener(VPNStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Answers from the backend's set of running tunnel names, so it yields only CONNECTED or
     * DISCONNECTED and never CONNECTING.
     */
    public VPNStatus getStatus() {
        if (this.backend.getRunningTunnelNames().contains(this.getName())) {
            return mapWgStateToVPNStatus(State.UP);
        } else {
            return mapWgStateToVPNStatus(State.DOWN);
        }
    }

    public void onStateChange(State state) {
        this.stateListener.onStateChange(this.mapWgStateToVPNStatus(state), null);
    }

    /**
     * Name the backend uses for this tunnel, and the name getStatus looks up among the running
     * tunnels.
     */
    public String getName() {
        return "TrustVPN";
    }

    /**
     * Any state other than UP maps to DISCONNECTED.
     */
    private VPNStatus mapWgStateToVPNStatus(State state) {
        switch (state) {
            case UP:
                return VPNStatus.CONNECTED;
            case DOWN:
                return VPNStatus.DISCONNECTED;
            default:
                return VPNStatus.DISCONNECTED;
        }
    }
}
