// Stand-in for WireGuard's GoBackend, the native userspace tunnel (a device): it keeps which tunnels are up and tells each tunnel of its changes.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public final class GoBackend {
    /**
     * The device's running tunnels, the same for every GoBackend.
     */
    private static final Set<String> runningTunnels = new HashSet<>();

    public GoBackend(Context context) {
    }

    public Set<String> getRunningTunnelNames() {
        synchronized (runningTunnels) {
            return new HashSet<>(runningTunnels);
        }
    }

    /**
     * The tunnel is told the resulting state.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, @Nullable Config config) throws Exception {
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
