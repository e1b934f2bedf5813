/*
 * Protocol choices, each paired with the string name used in saved settings and in incoming config
 * maps.
 */
package com.calnetia;

enum VPNProtocol {
    OPENVPN("openvpn"),
    OPENVPN_8080_TCP("openvpn_8080_tcp"),
    OPENVPN_8080_UDP("openvpn_8080_udp"),
    WIREGUARD("wireguard");

    private String name;

    VPNProtocol(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Exact names map to their constant, and any other string falls back to OPENVPN; for example,
     * "ikev2" gives OPENVPN. A null name makes the switch throw a NullPointerException.
     */
    static VPNProtocol byName(String protocolName) {
        switch (protocolName) {
            case "openvpn":
                return VPNProtocol.OPENVPN;
            case "openvpn_8080_udp":
                return VPNProtocol.OPENVPN_8080_UDP;
            case "openvpn_8080_tcp":
                return VPNProtocol.OPENVPN_8080_TCP;
            case "wireguard":
                return VPNProtocol.WIREGUARD;
        }
        if (protocolName.contentEquals("wireguard")) {
            return VPNProtocol.WIREGUARD;
        }
        return VPNProtocol.OPENVPN;
    }
}
