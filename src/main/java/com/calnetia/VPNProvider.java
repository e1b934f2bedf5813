/*
 * Contract for a VPN backend: connect with credentials and a config text, disconnect, report a
 * three-state status, and push status and network-availability changes to one listener.
 */
package com.calnetia;

import javax.annotation.Nullable;

public interface VPNProvider {

    enum VPNStatus {
        CONNECTED,
        CONNECTING,
        DISCONNECTED
    }

    interface VPNStateListener {
        void onStateChange(VPNStatus status, @Nullable String detailStatus);
        void onNetworkAvailabilityChange(boolean isNetworkAvailable);
    }

    void connect(String user, String password, String config);

    void disconnect();

    void setOnStateChangeListener(VPNStateListener listener);

    VPNStatus getStatus();

}
