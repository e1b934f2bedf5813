package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wireguard.crypto.KeyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WireguardTest {
    private final RunningApp js = new RunningApp();

    @Test
    public void connectBringsTheTunnelUpAndDisconnectDown() throws Exception {
        String config = "# Example tunnel\n[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
                + "\nAddress = 10.8.0.2/32\n\n[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64()
                + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn.example.invalid:51820\n";
        assertEquals("resolved", js.connect(RunningApp.options("wireguard", config, false)));

        assertEquals("VPNStatusChange {message=null, status=CONNECTING}", js.nextEvent());
        assertEquals("VPNStatusChange {message=null, status=CONNECTED}", js.nextEvent());
        assertEquals("CONNECTED", RunningApp.value(js.vpn::getStatus));

        Thread.sleep(100); // JavaScript hears events after the module has finished with them.
        js.vpn.disconnect();
        assertEquals("VPNStatusChange {message=null, status=DISCONNECTED}", js.nextEvent());
        assertEquals("DISCONNECTED", RunningApp.value(js.vpn::getStatus));
    }

    @Test
    public void aConfigThatDoesNotParseLeavesItUnconnected() throws Exception {
        js.connect(RunningApp.options("wireguard", "[Interface]\nAddress = 10.8.0.2/32\n", false));

        assertEquals("VPNStatusChange {message=null, status=CONNECTING}", js.nextEvent());
        assertNull(js.events.poll(1, TimeUnit.SECONDS));
        assertEquals("DISCONNECTED", RunningApp.value(js.vpn::getStatus));
    }
}
