// Stand-in for the OpenVPN library (an engine, not served): no tunnel runs; states come from the engine or from a run playing the server.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's global state: the last level and message, and the listeners told of each change.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_START,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTED,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED
    }

    public enum LogLevel {
        INFO,
        ERROR
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static volatile String lastStateMessage = "";

    public static ConnectionStatus getStatus() {
        return lastLevel;
    }

    /**
     * Active from the start of a connection until it ends or authentication fails.
     */
    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED && lastLevel != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static String getLastCleanLogMessage(Context context) {
        return lastStateMessage;
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    /**
     * Records the new state and tells every state listener, on the reporting thread.
     */
    public static synchronized void updateStateString(String state, String message, int resid, ConnectionStatus level) {
        lastLevel = level;
        lastStateMessage = message.isEmpty() ? state : state + ": " + message;
        for (StateListener listener : stateListeners) {
            listener.updateState(state, message, resid, level);
        }
    }

    public static void newLogItem(LogItem logItem) {
        for (LogListener listener : logListeners) {
            listener.newLog(logItem);
        }
    }
}
