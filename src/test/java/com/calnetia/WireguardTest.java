/*
 * Drives the WireGuard path of the VPN module under Robolectric through RunningApp and checks, in
 * order, the VPNStatusChange events JavaScript receives and the status the module reports
 * afterwards. One test brings a valid tunnel up and down. Two make it fail, once with a config
 * that has no private key or peer and once with VPN consent refused, and both expect the retry
 * sequence in assertRetriedThenDisconnected.
 */
package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.wireguard.crypto.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WireguardTest {
    /**
     * The private key and the peer's public key come from two separate random pairs made per run,
     * and the endpoint uses the reserved .invalid domain, so it never resolves to a real host.
     */
    private static final String CONFIG = "# Example tunnel\n[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
            + "\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64()
            + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn.example.invalid:51820\n";

    private final RunningApp js = new RunningApp();

    /**
     * Each failed attempt is retried three times before DISCONNECTED reaches JavaScript.
     */
    private void assertRetriedThenDisconnected(String failure) throws InterruptedException {
        assertEquals("VPNStatusChange {message=null, status=CONNECTING}", js.nextEvent());
        // Three retries make seven CONNECTING events before the failure: the first attempt, then a
        // "Reconnect attempt #n" notice and a new CONNECTING for n = 1, 2 and 3.
        for (int attempt = 1; attempt <= 3; attempt++) {
            assertEquals("VPNStatusChange {message=Reconnect attempt #" + attempt + ", status=CONNECTING}", js.nextEvent());
            assertEquals("VPNStatusChange {message=null, status=CONNECTING}", js.nextEvent());
        }
        assertEquals("VPNStatusChange {message=" + failure + ", status=DISCONNECTED}", js.nextEvent());
        // Any further event within a second, such as a fourth retry, fails the test here.
        assertNull(js.events.poll(1, TimeUnit.SECONDS));
        assertEquals("DISCONNECTED", RunningApp.value(js.vpn::getStatus));
    }

    @Test
    public void connectBringsTheTunnelUpAndDisconnectDown() throws Exception {
        assertEquals("resolved", js.connect(RunningApp.options("wireguard", CONFIG, false)));

        assertEquals("VPNStatusChange {message=null, status=CONNECTING}", js.nextEvent());
        assertEquals("VPNStatusChange {message=null, status=CONNECTED}", js.nextEvent());
        assertEquals("CONNECTED", RunningApp.value(js.vpn::getStatus));

        Thread.sleep(100); // JavaScript hears events after the module has finished with them.
        js.vpn.disconnect();
        assertEquals("VPNStatusChange {message=null, status=DISCONNECTED}", js.nextEvent());
        assertEquals("DISCONNECTED", RunningApp.value(js.vpn::getStatus));
    }

    @Test
    public void aConfigThatDoesNotParseIsReportedDisconnected() throws Exception {
        js.connect(RunningApp.options("wireguard", "[Interface]\nAddress = 10.8.0.2/32\n", false));

        assertRetriedThenDisconnected("com.wireguard.config.BadConfigException");
    }

    @Test
    public void aTunnelTheDeviceDoesNotBringUpIsReportedDisconnected() throws Exception {
        // The app is in the background, so no consent can be asked, and none was given.
        js.screen.pause().stop().destroy();
        ShadowVpnService.setPrepareResult(new Intent());
        js.vpn.connect(RunningApp.options("wireguard", CONFIG, false), new RunningApp.Outcome());

        assertRetriedThenDisconnected("com.wireguard.android.backend.BackendException");
    }
}
