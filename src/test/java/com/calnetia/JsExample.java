package com.calnetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.VpnStatus;
import server.SpeedtestServer;

/**
 * The README's start: Android launches the app, and this plays its JavaScript side, the user and
 * the VPN and speedtest servers, printing what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class JsExample {

    @Test
    public void run() throws Exception {
        RunningApp js = new RunningApp();
        RunningApp.Outcome promise = new RunningApp.Outcome();
        js.vpn.connect(RunningApp.options("openvpn", "client\nremote vpn.example.invalid 1194 udp\n", false), promise);
        // Android asks for VPN consent, and the user approves.
        Intent consent = shadowOf(js.activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(js.activity).receiveResult(consent, Activity.RESULT_OK, null);
        System.out.println("JS connect: " + promise.value);
        ServiceController<OpenVPNService> service = js.runStartedService();
        // The VPN server answers.
        VpnStatus.updateStateString("CONNECTED", "SUCCESS", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        RunningApp.idle();
        System.out.println("Notification: " + shadowOf(service.get()).getLastForegroundNotification().extras);
        System.out.println("JS getStatus: " + RunningApp.value(js.vpn::getStatus));
        System.out.println("JS getLastConnectLog: " + RunningApp.value(js.vpn::getLastConnectLog));
        js.vpn.disconnect();
        js.deliverStart(service);
        RunningApp.idle();
        System.out.println("JS getStatus: " + RunningApp.value(js.vpn::getStatus));

        SpeedtestServer server = new SpeedtestServer();
        js.speedtest.runSpeedtest(server.testPointJson(), "{\"time_dl_max\": 2}", "{}");
        for (String event = ""; !event.startsWith("onEnd") && !event.startsWith("onError"); ) {
            event = js.nextEvent();
        }
        Thread.sleep(100); // JavaScript hears events after the module has finished with them.
        System.out.println("JS isRunning: " + RunningApp.value(js.speedtest::isRunning));
        server.stop();
    }
}
