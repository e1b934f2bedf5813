/*
 * For each React context, builds a fresh VpnModule and SpeedtestModule on that context; JavaScript
 * then finds them by their registered names.
 */
package com.calnetia;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the app's native modules to React Native.
 */
public class VpnPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new VpnModule(reactContext), new SpeedtestModule(reactContext));
    }
}
