// Stand-in for the OpenVPN library (an engine, not served): no tunnel runs; states come from the engine or from a run playing the server.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
