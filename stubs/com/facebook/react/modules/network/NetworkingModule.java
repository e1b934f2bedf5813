// Stand-in for React Native, the host that loads these modules: its bridge is native, so only what the project calls is here.
package com.facebook.react.modules.network;

import okhttp3.OkHttpClient;

public class NetworkingModule {
    /**
     * Applied to the client that JavaScript's fetch builds next.
     */
    private static CustomClientBuilder customClientBuilder;

    public interface CustomClientBuilder {
        void apply(OkHttpClient.Builder builder);
    }

    public static void setCustomClientBuilder(CustomClientBuilder ccb) {
        customClientBuilder = ccb;
    }
}
