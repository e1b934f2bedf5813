/*
 * Maps OpenVPN library connection levels onto three status strings used by the service
 * notification code. LEVEL_CONNECTED maps to connected, not-connected and auth-failed map to
 * disconnected, and the other levels count as connecting.
 */
package com.calnetia;

import javax.annotation.Nullable;

import de.blinkt.openvpn.core.VpnStatus;

class Utils {
    static final String CONNECTED = "CONNECTED";
    static final String CONNECTING = "CONNECTING";
    static final String DISCONNECTED = "DISCONNECTED";


    /**
     * Like the single-argument form, except that an intermediate level stays CONNECTED when
     * lastStatus was LEVEL_CONNECTED. A null lastStatus gives CONNECTING.
     */
    static String convertStatus(VpnStatus.ConnectionStatus status, @Nullable VpnStatus.ConnectionStatus lastStatus) {
        String vpnStatus;
        switch (status) {
            case LEVEL_CONNECTED:
                vpnStatus = CONNECTED;
                break;
            case LEVEL_NOTCONNECTED:
            case LEVEL_AUTH_FAILED:
                vpnStatus = DISCONNECTED;
                break;
            default:
                if (lastStatus == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                    vpnStatus = CONNECTED;
                } else {
                    vpnStatus = CONNECTING;
                }
                break;
        }
        return vpnStatus;
    }

    /**
     * Used for the notification text. For example, LEVEL_NONETWORK gives CONNECTING.
     */
    static String convertStatus(VpnStatus.ConnectionStatus status) {
        String vpnStatus;
        switch (status) {
            case LEVEL_CONNECTED:
                vpnStatus = CONNECTED;
                break;
            case LEVEL_NOTCONNECTED:
            case LEVEL_AUTH_FAILED:
                vpnStatus = DISCONNECTED;
                break;
            default:
                vpnStatus = CONNECTING;
                break;
        }
        return vpnStatus;
    }
}
