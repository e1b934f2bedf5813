/*
 * Exposes a speed test to React Native as the "Speedtest" module, and reports results back as
 * device events. runSpeedtest parses three JSON strings into the speed test settings, the
 * telemetry settings and one test point. It then asks the library to select a server and, once one
 * is chosen, starts the test. Download progress, completion and failures reach JavaScript as
 * "onDownloadUpdate", "onEnd" and "onError" events. runningSpeedtest holds the test from server
 * selection until it ends or fails. stop aborts that test, and isRunning reports whether one is
 * held.
 */
package com.calnetia;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fdossena.speedtest.core.Speedtest;
import com.fdossena.speedtest.core.config.SpeedtestConfig;
import com.fdossena.speedtest.core.config.TelemetryConfig;
import com.fdossena.speedtest.core.serverSelector.TestPoint;

import org.json.JSONException;
import org.json.JSONObject;

import javax.annotation.Nullable;

public class SpeedtestModule extends ReactContextBaseJavaModule {

    private final static String TAG = "Speedtest";

    /**
     * Set only once a server has been chosen and cleared in onEnd or onCriticalFailure. A test
     * still selecting its server is therefore invisible to stop and isRunning.
     */
    private Speedtest runningSpeedtest;
    private ReactContext reactContext;

    public SpeedtestModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void runSpeedtest(String testPointJsonString, String speedtestJsonString, String telemetryJsonString) {
        // A new instance is created on every call. A previous test keeps running, and its
        // reference is overwritten once the new test selects a server.
        final Speedtest st = new Speedtest();
        try {
            JSONObject speedtestJson = new JSONObject(speedtestJsonString);
            st.setSpeedtestConfig(new SpeedtestConfig(speedtestJson));
            JSONObject telemetryJson = new JSONObject(telemetryJsonString);
            st.setTelemetryConfig(new TelemetryConfig(telemetryJson));


            JSONObject testPointJson = new JSONObject(testPointJsonString);
            st.addTestPoint(testPointJson);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Selection completes asynchronously through this handler, so runSpeedtest returns before
        // any event is sent.
        st.selectServer(new Speedtest.ServerSelectedHandler() {
            @Override
            public void onServerSelected(TestPoint server) {
                // When no server is selected, JavaScript gets an onError with "Server not
                // selected", and runningSpeedtest is left unchanged.
                if (server == null) {
                    WritableMap map = new WritableNativeMap();
                    map.putString("error", "Server not selected");
                    sendEvent(reactContext, "onError", map);
                    return;
                }
                // Assigned before start so that stop can abort the test as soon as it begins.
                runningSpeedtest = st;
                Log.d(TAG, "Select server" + server.toString());
                st.setSelectedServer(server);
                st.start(new Speedtest.SpeedtestHandler() {
                    @Override
                    public void onDownloadUpdate(double result, double progress) {
                        Log.d(TAG, "Download update: progress - " + progress + ", result - " + result);
                        WritableMap map = new WritableNativeMap();
                        map.putDouble("progress", progress);
                        map.putDouble("result", result);
                        // Only download updates reach JavaScript. Upload, ping, IP and test ID
                        // updates are only logged.
                        sendEvent(reactContext, "onDownloadUpdate", map);
                    }

                    @Override
                    public void onUploadUpdate(double result, double progress) {
                        Log.d(TAG, "Upload update: progress - " + progress + ", result - " + result);
                    }

                    @Override
                    public void onPingJitterUpdate(double result, double progress, double jitter) {
                        Log.d(TAG, "Ping update: progress - " + progress + ", result - " + result + ", jitter" + jitter);
                    }

                    @Override
                    public void onIPInfoUpdate(String result) {
                        Log.d(TAG, "IP info update: " + result);
                    }

                    @Override
                    public void onTestIDReceived(String id, String result) {
                        Log.d(TAG, "Test ID update: id - " + id + ", share - " + result);
                    }

                    @Override
                    public void onEnd() {
                        Log.d(TAG, "End");
                        // Emitted with null params, so the event carries no payload.
                        sendEvent(reactContext, "onEnd", null);
                        runningSpeedtest = null;
                    }

                    @Override
                    public void onCriticalFailure(String err) {
                        Log.d(TAG, "Critical failure: " + err);
                        WritableMap map = new WritableNativeMap();
                        map.putString("error", err);
                        sendEvent(reactContext, "onError", map);
                        // Cleared on failure as well as on end, so isRunning turns false in both
                        // cases.
                        runningSpeedtest = null;

                    }
                });
            }
        });
    }

    @ReactMethod
    public void stop() {
        // A local copy keeps the null check and abort on the same reference, even if a callback
        // clears the field in between.
        Speedtest speedtest = runningSpeedtest;
        if (speedtest != null) {
            speedtest.abort();
        }
    }

    @ReactMethod
    public void isRunning(Callback callback) {
        // Reports true only between server selection and the end or failure of the test.
        callback.invoke(runningSpeedtest != null);
    }

    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           @Nullable WritableMap params) {
        // Events go out globally through RCTDeviceEventEmitter, and JavaScript subscribes to them
        // by event name.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module.
        return "Speedtest";
    }
}
