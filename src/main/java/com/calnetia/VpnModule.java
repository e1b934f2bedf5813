/*
 * A React Native bridge module, exposed to JavaScript as OpenVPNManager, that connects,
 * disconnects and reports status through its own VpnManager and forwards that manager's events to
 * JavaScript. connect saves the config, keeps the promise, and calls startVpn, which either opens
 * the system VPN consent screen or connects and resolves. The consent result comes back through
 * onActivityResult, which reruns startVpn or rejects the kept promise. Only the latest connect
 * call's promise is settled.
 */
package com.calnetia;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class VpnModule extends ReactContextBaseJavaModule implements ActivityEventListener, VpnManager.VPNEventEmitter {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code that lets onActivityResult pick out the consent screen's result among other
     * activity results.
     */
    private static final int REQUEST_CODE_VPN_PREPARE = 50;

    private ReactApplicationContext reactContext;
    private VPNConfig vpnConfig;
    private VpnManager vpnManager;
    /**
     * Promise of the latest connect call. It may be settled later, in onActivityResult, after the
     * consent screen returns.
     */
    private Promise lastPromise;

    public VpnModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.reactContext.addActivityEventListener(this);

        this.vpnManager = new VpnManager(reactContext);
        this.vpnManager.setEventEmitter(this);
    }

    private void startVpn(VPNConfig config) {
        try {
            Intent intent = this.vpnManager.prepare();
            // After approval, prepare returns null, so the second pass from onActivityResult
            // connects instead of asking again. With no activity in front, the connect goes ahead
            // directly.
            if (intent != null && this.getCurrentActivity() != null) {
                this.getCurrentActivity().startActivityForResult(intent, REQUEST_CODE_VPN_PREPARE);
            } else {
                this.vpnManager.connect(config);
                lastPromise.resolve(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            lastPromise.reject("CONNECT_FAILED", e.toString());
        }
    }


    @ReactMethod
    public void connect(ReadableMap options, Promise promise) {
        VPNConfig config = VPNConfig.buildWithReadableMap(options);
        // Saving lets other VpnManager instances, such as the widget's, load this config as their
        // last saved one.
        config.save(this.reactContext);
        this.vpnConfig = config;
        this.lastPromise = promise;

        this.startVpn(config);
    }

    @ReactMethod
    public void getStatus(Callback callback) {
        VPNProvider.VPNStatus status = this.vpnManager.getStatus();

        // JavaScript receives the status as its enum constant name.
        callback.invoke(status.name());
    }

    @ReactMethod
    public void getLastConnectLog(Callback callback) {
        callback.invoke(this.vpnManager.getLastConnectLog());
    }

    @ReactMethod
    public void disconnect() {
        this.vpnManager.disconnect();
    }

    @ReactMethod
    public void onLogout() {
        // Clears the stored config, so managers created afterwards start without one.
        VPNConfig.clearSavedConfig(this.reactContext);
    }

    @Override
    public String getName() {
        return "OpenVPNManager";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_VPN_PREPARE) {
            if (resultCode == Activity.RESULT_OK) {
                this.startVpn(this.vpnConfig);
            } else {
                Log.d(TAG, "VPN usage not authorized from user.");
                this.lastPromise.reject("NOT_AUTHORIZED", "VPN is not authorized by user");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void emitEvent(String eventName, WritableMap params) {
        // Events sent while no JavaScript instance is active are dropped.
        if (this.reactContext.hasActiveCatalystInstance()) {
            this.reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }
}
