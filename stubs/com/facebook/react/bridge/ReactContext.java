// Stand-in for React Native, the host that loads these modules: its bridge is native, so only what the project calls is here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

public class ReactContext extends ContextWrapper {
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> nativeModules = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> jsModules = new ConcurrentHashMap<>();
    @Nullable
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void addNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    /**
     * What JavaScript reaches as NativeModules[name].
     */
    @Nullable
    public NativeModule getNativeModule(String name) {
        return nativeModules.get(name);
    }

    /**
     * The JavaScript side, once it runs, registers what native code calls on it.
     */
    public <T> void registerJSModule(Class<T> jsInterface, T implementation) {
        jsModules.put(jsInterface, implementation);
    }

    /**
     * True here once any JavaScript module has been registered, unlike React Native, which checks
     * for a running catalyst instance.
     */
    public boolean hasActiveCatalystInstance() {
        return !jsModules.isEmpty();
    }

    /**
     * An unregistered interface gives null here, whereas React Native throws when no React
     * instance is set up.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModules.get(jsInterface));
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy() {
        currentActivity = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = activity;
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }
}
