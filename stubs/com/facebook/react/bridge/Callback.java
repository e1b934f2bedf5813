// Stand-in for React Native, the host that loads these modules: its bridge is native, so only what the project calls is here.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
