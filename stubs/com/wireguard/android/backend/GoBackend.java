// Stand-in for WireGuard's GoBackend, the native userspace tunnel (a device): it keeps which tunnels are up, refuses one before the user allows the VPN, and tells each tunnel of its changes.
package com.wireguard.android.backend;

import android.content.Context;
import android.net.VpnService;

import com.wireguard.config.Config;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public final class GoBackend {
    /**
     * The device's running tunnels, the same for every GoBackend.
     */
    private static final Set<String> runningTunnels = new HashSet<>();

    private final Context context;

    public GoBackend(Context context) {
        this.context = context;
    }

    public Set<String> getRunningTunnelNames() {
        synchronized (runningTunnels) {
            return new HashSet<>(runningTunnels);
        }
    }

    /**
     * The tunnel is told the resulting state. As on a device, no tunnel comes up before the user
     * allows this app's VPN.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, @Nullable Config config) throws Exception {
        if (state == Tunnel.State.UP && VpnService.prepare(context) != null) {
            throw new BackendException(BackendException.Reason.VPN_NOT_AUTHORIZED);
        }
        synchronized (runningTunnels) {
            if (state == Tunnel.State.UP) {
                runningTunnels.add(tunnel.getName());
            } else {
                runningTunnels.remove(tunnel.getName());
            }
        }
        tunnel.onStateChange(state);
        return state;
    }
}
