// Stand-in for the OpenVPN library (an engine, not served): no tunnel runs; states come from the engine or from a run playing the server.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import javax.annotation.Nullable;

/**
 * Listens to VpnStatus while it lives. A start with a profile begins a connection, which
 * getManagement() stops.
 */
public class OpenVPNService extends VpnService implements VpnStatus.StateListener {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_USERNAME = "de.blinkt.openvpn.USERNAME";
    static final String EXTRA_PASSWORD = "de.blinkt.openvpn.PASSWORD";
    static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";

    private final IBinder binder = new LocalBinder();
    @Nullable
    private OpenVPNManagement management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addStateListener(this);
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getStringExtra(EXTRA_CONFIG) == null) {
            return START_NOT_STICKY;
        }
        management = replaceConnection -> {
            management = null;
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return true;
        };
        VpnStatus.updateStateString("START", "", 0, VpnStatus.ConnectionStatus.LEVEL_START);
        return START_STICKY;
    }

    /**
     * Null while no connection runs.
     */
    @Nullable
    public OpenVPNManagement getManagement() {
        return management;
    }

    /**
     * Called for every state change while the service lives; the stand-in shows nothing itself.
     */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
    }
}
