package com.calnetia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import de.blinkt.openvpn.core.VpnStatus;

/**
 * The app as Android launches it, with a JavaScript side that records the events it hears, and
 * the part of Android that Robolectric leaves to a run: binding and starting services, running
 * the main looper.
 */
class RunningApp {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> screen;
    final MainActivity activity;
    final ReactContext react;
    final VpnModule vpn;
    final SpeedtestModule speedtest;
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    RunningApp() {
        // The engine's state outlives a test, as the app process does not: it starts idle, with
        // none of an earlier test's listeners.
        try {
            for (String listeners : new String[] {"stateListeners", "logListeners"}) {
                Field field = VpnStatus.class.getDeclaredField(listeners);
                field.setAccessible(true);
                ((List<?>) field.get(null)).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        serveOpenVpnBinding(app);
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        react = ((ReactApplication) app).getReactNativeHost().getReactContext();
        react.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            System.out.println("JS event " + name + " " + data);
            events.add(name + " " + data);
        });
        vpn = (VpnModule) react.getNativeModule("OpenVPNManager");
        speedtest = (SpeedtestModule) react.getNativeModule("Speedtest");
    }

    static WritableNativeMap options(String protocol, String config, boolean isFreeServer) {
        WritableNativeMap options = new WritableNativeMap();
        options.putString("username", "demo");
        options.putString("password", "secret");
        options.putString("name", "Example server");
        options.putString("config", config);
        options.putBoolean("isFreeServer", isFreeServer);
        options.putString("protocol", protocol);
        return options;
    }

    /**
     * What JavaScript's promise gets: "resolved", or the code it is rejected with.
     */
    static class Outcome implements Promise {
        String value;

        public void resolve(Object result) {
            value = "resolved";
        }

        public void reject(String code, String message) {
            value = code;
        }
    }

    /**
     * Connects with VPN consent already given.
     */
    String connect(WritableNativeMap options) {
        ShadowVpnService.setPrepareResult(null);
        Outcome outcome = new Outcome();
        vpn.connect(options, outcome);
        return outcome.value;
    }

    /**
     * The first value a callback method hands JavaScript.
     */
    static String value(Consumer<Callback> method) {
        String[] value = new String[1];
        method.accept(args -> value[0] = String.valueOf(args[0]));
        return value[0];
    }

    String nextEvent() throws InterruptedException {
        return events.poll(20, TimeUnit.SECONDS);
    }

    /**
     * Lets OpenVPNProvider's bind reach the library service, as on a device.
     */
    static void serveOpenVpnBinding(Application app) {
        Intent intent = new Intent(app, de.blinkt.openvpn.core.OpenVPNService.class)
                .setAction(de.blinkt.openvpn.core.OpenVPNService.START_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(de.blinkt.openvpn.core.OpenVPNService.class).create().get().onBind(intent));
    }

    /**
     * The next start request for the app's OpenVPNService; Robolectric lists binds there too.
     */
    Intent nextStart() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(OpenVPNService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Creates the service and hands it the next start request.
     */
    ServiceController<OpenVPNService> runStartedService() {
        return Robolectric.buildService(OpenVPNService.class, nextStart()).create().startCommand(0, 1);
    }

    /**
     * Hands the next start request to the running service.
     */
    void deliverStart(ServiceController<OpenVPNService> service) {
        service.get().onStartCommand(nextStart(), 0, 2);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
