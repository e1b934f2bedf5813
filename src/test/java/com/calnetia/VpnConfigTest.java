/*
 * Checks two parts of the saved VPN setup. VPNProtocol.byName matches names exactly, case
 * included, and falls back to OPENVPN otherwise. A VPNConfig saved to the application is read back
 * field for field, and reads as null before any save.
 */
package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnConfigTest {

    @Test
    public void protocolNamesMatchExactlyAndOthersFallBackToOpenVpn() {
        assertEquals(VPNProtocol.WIREGUARD, VPNProtocol.byName("wireguard"));
        assertEquals(VPNProtocol.OPENVPN_8080_UDP, VPNProtocol.byName("openvpn_8080_udp"));
        // Only the case differs from a known name, yet the result is the OPENVPN default.
        assertEquals(VPNProtocol.OPENVPN, VPNProtocol.byName("WireGuard"));
    }

    @Test
    public void aSavedConfigIsReadBackAndNothingSavedReadsAsNull() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(VPNConfig.getLastSavedConfig(app));

        new VPNConfig("demo", "secret", "Example server", "client\n", true, "openvpn_8080_tcp").save(app);

        VPNConfig config = VPNConfig.getLastSavedConfig(app);
        // The protocol, given as a lowercase name, comes back as the enum constant.
        assertEquals("demo secret Example server client\n OPENVPN_8080_TCP", config.getUsername() + " " + config.getPassword()
                + " " + config.getServerName() + " " + config.getConfig() + " " + config.getProtocol());
        assertTrue(config.isFreeServer());
    }
}
