// Stand-in for React Native, the host that loads these modules: its bridge is native, so only what the project calls is here.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

import javax.annotation.Nullable;

public abstract class ReactActivity extends Activity {

    /**
     * The JavaScript component this activity shows.
     */
    @Nullable
    protected String getMainComponentName() {
        return null;
    }

    private ReactContext getReactContext() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactContext();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactContext().onHostDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getReactContext().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getReactContext().onNewIntent(this, intent);
    }
}
