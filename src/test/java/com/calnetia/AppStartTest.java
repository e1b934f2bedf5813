/*
 * Checks the app from launch to its first connect. React Native gets both modules with
 * MainActivity current. A connect asks Android for VPN consent, and the user's answer settles the
 * promise. A consent screen that cannot open rejects the connect, and logout drops the saved
 * config. Each test builds a fresh RunningApp, which resets the engine's listeners and state
 * before launching the activity.
 */
package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static final String CONFIG = "client\nremote vpn.example.invalid 1194 udp\n";

    @Test
    public void startGivesReactNativeBothModulesWithMainActivityCurrent() {
        RunningApp js = new RunningApp();

        assertEquals("OpenVPNManager", js.vpn.getName());
        assertEquals("Speedtest", js.speedtest.getName());
        assertSame(js.activity, js.react.getCurrentActivity());
        assertEquals("DISCONNECTED", RunningApp.value(js.vpn::getStatus));
    }

    @Test
    public void approvedConsentConnectsAndResolves() {
        RunningApp js = new RunningApp();
        RunningApp.Outcome promise = new RunningApp.Outcome();
        js.vpn.connect(RunningApp.options("openvpn", CONFIG, false), promise);

        ShadowActivity.IntentForResult consent = shadowOf(js.activity).getNextStartedActivityForResult();
        // Consent is requested for a result under code 50. Until that result arrives the promise
        // stays unsettled and no service start is queued.
        assertEquals(50, consent.requestCode);
        assertNull(promise.value);
        assertNull(js.nextStart());
        // A null prepare result makes VpnService.prepare report consent as already given, so the
        // connect that resumes after the result can go ahead.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(js.activity).receiveResult(consent.intent, Activity.RESULT_OK, null);

        assertEquals("resolved", promise.value);
        assertNotNull(js.nextStart());
    }

    @Test
    public void refusedConsentRejectsWithNotAuthorized() {
        RunningApp js = new RunningApp();
        RunningApp.Outcome promise = new RunningApp.Outcome();
        js.vpn.connect(RunningApp.options("openvpn", CONFIG, false), promise);

        shadowOf(js.activity).receiveResult(shadowOf(js.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);

        assertEquals("NOT_AUTHORIZED", promise.value);
        assertNull(js.nextStart());
    }

    @Test
    public void aConsentDialogThatCannotOpenRejects() {
        RunningApp js = new RunningApp();
        // With activity checking on, Robolectric refuses to start an activity that nothing
        // resolves, so the consent screen cannot open and the connect fails.
        shadowOf(js.app).checkActivities(true);
        RunningApp.Outcome promise = new RunningApp.Outcome();
        js.vpn.connect(RunningApp.options("openvpn", CONFIG, false), promise);

        assertEquals("CONNECT_FAILED", promise.value);
        assertNull(js.nextStart());
    }

    @Test
    public void logoutForgetsTheSavedConfig() {
        RunningApp js = new RunningApp();
        js.connect(RunningApp.options("openvpn", CONFIG, false));
        // A separate VpnManager sees the server name from the connect options, so the connect
        // saved it where other instances read it.
        assertEquals("Example server", new VpnManager(js.app).getConfig().getServerName());

        js.vpn.onLogout();

        assertFalse(new VpnManager(js.app).hasConfig());
    }
}
