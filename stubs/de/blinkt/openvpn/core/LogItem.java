// Stand-in for the OpenVPN library (an engine, not served): no tunnel runs; states come from the engine or from a run playing the server.
package de.blinkt.openvpn.core;

public class LogItem {
    private final VpnStatus.LogLevel level;
    private final String message;

    public LogItem(VpnStatus.LogLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public VpnStatus.LogLevel getLogLevel() {
        return level;
    }

    @Override
    public String toString() {
        return message;
    }
}
