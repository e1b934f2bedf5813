// Stand-in for the OpenVPN library (an engine, not served): no tunnel runs; states come from the engine or from a run playing the server.
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class VPNLaunchHelper {

    /**
     * Starts the given service with the profile and credentials; the service runs the connection.
     */
    public static void startOpenVpn(Context context, String username, String password, String config,
                                    Class<? extends OpenVPNService> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(OpenVPNService.EXTRA_USERNAME, username);
        intent.putExtra(OpenVPNService.EXTRA_PASSWORD, password);
        intent.putExtra(OpenVPNService.EXTRA_CONFIG, config);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
