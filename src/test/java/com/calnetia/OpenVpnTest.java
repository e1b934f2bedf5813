/*
 * Drives the OpenVPN path the way the engine would. Each test connects through RunningApp and
 * starts OpenVPNService from the queued start request. It then feeds VpnStatus levels through
 * report and reads their effects: events, the service notification, the widget broadcast and
 * getStatus. Stops reach the service as start requests that deliverStart hands over. The timing
 * tests move the main looper's clock to reach the 15-second connect timeout or to stay short of
 * it.
 */
package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest {
    private static final String CONFIG = "client\nremote vpn.example.invalid 8080 tcp\n";

    private final RunningApp js = new RunningApp();

    /**
     * The engine reports a level, as it does when the server answers; the main looper delivers it.
     */
    private static void report(String state, ConnectionStatus level) {
        VpnStatus.updateStateString(state, "", 0, level);
        RunningApp.idle();
    }

    /**
     * Every test begins here. The connect resolves at once because consent is pre-given, and the
     * first event, START with status CONNECTING, is consumed so each test reads from the next
     * event.
     */
    private ServiceController<OpenVPNService> connect() throws InterruptedException {
        assertEquals("resolved", js.connect(RunningApp.options("openvpn_8080_tcp", CONFIG, false)));
        ServiceController<OpenVPNService> service = js.runStartedService();
        RunningApp.idle();
        assertEquals("VPNStatusChange {message=START, status=CONNECTING}", js.nextEvent());
        return service;
    }

    private String notificationText(ServiceController<OpenVPNService> service) {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        return notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void connectShowsTheServiceNotificationAndReportsStates() throws Exception {
        ServiceController<OpenVPNService> service = connect();
        assertEquals("Example server: Connecting…", notificationText(service));

        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("VPNStatusChange {message=CONNECTED, status=CONNECTED}", js.nextEvent());
        assertEquals("Example server: Connected", notificationText(service));
        assertEquals("CONNECTED", RunningApp.value(js.vpn::getStatus));
        // The status change is the first broadcast the app sends, aimed explicitly at VPNWidget
        // with its update action.
        Intent toWidget = shadowOf(js.app).getBroadcastIntents().get(0);
        assertEquals(VPNWidget.UPDATE_STATUS_ACTION, toWidget.getAction());
        assertEquals(VPNWidget.class.getName(), toWidget.getComponent().getClassName());

        // A level between the engine's steps keeps a made connection CONNECTED.
        report("RECONNECTING", ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        assertEquals("VPNStatusChange {message=RECONNECTING, status=CONNECTED}", js.nextEvent());
    }

    @Test
    public void disconnectStopsTheEngineAndEndsTheForegroundService() throws Exception {
        ServiceController<OpenVPNService> service = connect();
        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        js.nextEvent();

        js.vpn.disconnect();
        // The disconnect reaches the service as a start request. Handing it over is what stops the
        // engine, clears the management handle and ends the foreground state.
        js.deliverStart(service);
        RunningApp.idle();

        assertEquals("VPNStatusChange {message=NOPROCESS, status=DISCONNECTED}", js.nextEvent());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(service.get().getManagement());
        assertEquals("DISCONNECTED", RunningApp.value(js.vpn::getStatus));
    }

    @Test
    public void disconnectWhileConnectingIsNotRetried() throws Exception {
        ServiceController<OpenVPNService> service = connect();

        js.vpn.disconnect();
        js.deliverStart(service);
        RunningApp.idle();

        assertEquals("VPNStatusChange {message=NOPROCESS, status=DISCONNECTED}", js.nextEvent());
        // No start request follows, so a drop caused by the user's own disconnect is not retried.
        assertNull(js.nextStart());
    }

    @Test
    public void dropsWhileConnectingAreRetriedThreeTimesThenReported() throws Exception {
        ServiceController<OpenVPNService> service = connect();
        // Each of three drops brings a reconnect attempt numbered 1 to 3, with status still
        // CONNECTING. Delivering that retry's start request then yields one more event, which is
        // read and ignored.
        for (int attempt = 1; attempt <= 3; attempt++) {
            report("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
            assertEquals("VPNStatusChange {message=Reconnect attempt #" + attempt + ", status=CONNECTING}", js.nextEvent());
            js.deliverStart(service);
            RunningApp.idle();
            js.nextEvent();
        }
        // A fourth drop, with the retries spent, is reported as DISCONNECTED and queues no new
        // start.
        report("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals("VPNStatusChange {message=NOPROCESS, status=DISCONNECTED}", js.nextEvent());
        assertNull(js.nextStart());

        // A repeated DISCONNECTED is dropped.
        report("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertTrue(js.events.isEmpty());
    }

    @Test
    public void noAnswerIn15sDisconnectsWithoutRetryAndIsLogged() throws Exception {
        ServiceController<OpenVPNService> service = connect();

        // Real time and the looper's clock both advance 15 seconds, so the connect times out; its
        // stop request is then handed to the service.
        Thread.sleep(15_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        js.deliverStart(service);
        RunningApp.idle();

        assertEquals("VPNStatusChange {message=NOPROCESS, status=DISCONNECTED}", js.nextEvent());
        assertNull(js.nextStart());
        String log = RunningApp.value(js.vpn::getLastConnectLog);
        // The connect log holds one timestamped line per step, giving the state and then the
        // message: the start, the timeout note and the disconnect.
        assertTrue(log, log.matches("\n\\[[-0-9: .]+] CONNECTING: START"
                + "\n\\[[-0-9: .]+] CONNECTING: Connection took too long time \\(> 15s\\)"
                + "\n\\[[-0-9: .]+] DISCONNECTED: NOPROCESS"));
    }

    @Test
    public void aRetriedConnectIsNotTimedOut() throws Exception {
        ServiceController<OpenVPNService> service = connect();
        // One drop before the timeout turns the connect into a retry, which then passes a full 15
        // seconds of looper time with no event and no stop request.
        report("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        js.nextEvent();
        js.deliverStart(service);
        RunningApp.idle();
        js.nextEvent();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertTrue(js.events.isEmpty());
        assertNull(js.nextStart());
    }

    @Test
    public void anEarlierConnectsTimeoutDoesNotCutANewConnectShort() throws Exception {
        // The first connect succeeds and then drops, and 10 seconds pass before the second
        // connect. A 15-second timer left from the first connect would come due within the next 6
        // seconds (10 + 6 = 16), so silence shows it no longer counts.
        connect();
        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        report("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        js.events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        assertTrue(js.events.isEmpty());
        assertNull(js.nextStart());
    }

    @Test
    public void networkLossIsReportedAndItsRecoveryOnce() throws Exception {
        connect();

        // Losing the network is reported as NetworkLost true before its status change. The next
        // CONNECTED reports the recovery, and a further CONNECTED says nothing more about the
        // network.
        report("NONETWORK", ConnectionStatus.LEVEL_NONETWORK);
        assertEquals("NetworkLost {isLost=true}", js.nextEvent());
        js.nextEvent();
        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals("NetworkLost {isLost=false}", js.nextEvent());
        js.nextEvent();
        report("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);

        assertFalse(js.events.stream().anyMatch(event -> event.startsWith("NetworkLost")));
    }
}
