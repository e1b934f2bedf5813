/*
 * Holds one VPN connection's credentials, config text, protocol, free-server flag and server name.
 * It can be built from a JavaScript ReadableMap or from the "vpn_credentials" SharedPreferences.
 * save writes every field there, getLastSavedConfig rebuilds an instance from those keys, and
 * clearSavedConfig empties the whole file. The server name is stored under "localizedCountry",
 * which OpenVPNService also reads for its notification title.
 */
package com.calnetia;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.ReadableMap;

import javax.annotation.Nullable;

public class VPNConfig {
    private String username;
    private String password;
    private VPNProtocol protocol;
    private String config;
    private boolean isFreeServer;
    private String serverName;

    public static VPNConfig buildWithReadableMap(ReadableMap options) {
        // The map key "name" becomes serverName.
        return new VPNConfig(options.getString("username"),
                options.getString("password"),
                options.getString("name"),
                options.getString("config"),
                options.getBoolean("isFreeServer"),
                options.getString("protocol"));
    }

    public VPNConfig(String username, String password, String serverName, String config, boolean isFreeServer, String protocolName) {
        this.username = username;
        this.password = password;
        this.serverName = serverName;
        this.config = config;
        this.isFreeServer = isFreeServer;
        // The protocol name is resolved once, here, through VPNProtocol.byName.
        this.protocol = VPNProtocol.byName(protocolName);
    }

    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        // Stored under "localizedCountry", the key that OpenVPNService reads for its notification
        // title.
        editor.putString("localizedCountry", serverName);
        editor.putString("config", config);
        // Stored by name so that getLastSavedConfig can resolve it again through byName.
        editor.putString("protocol", protocol.getName());
        editor.putBoolean("isFreeServer", isFreeServer);
        // apply returns before the values reach disk, but later reads through these
        // SharedPreferences already see them.
        editor.apply();
    }

    @Nullable
    public static VPNConfig getLastSavedConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
        try {
            // Missing keys default to null, or to false for isFreeServer. Any exception thrown
            // while building, including one from VPNProtocol.byName, makes this return null
            // instead of propagating.
            return new VPNConfig(
                    prefs.getString("username", null),
                    prefs.getString("password", null),
                    prefs.getString("localizedCountry", null),
                    prefs.getString("config", null),
                    prefs.getBoolean("isFreeServer", false),
                    prefs.getString("protocol", null)
            );
        } catch (Exception e) {
            return null;
        }
    }

    public static void clearSavedConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vpn_credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears every key in the file, including "localizedCountry", so a later notification
        // title falls back to its default unless an intent supplies one.
        editor.clear();
        editor.apply();
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public VPNProtocol getProtocol() {
        return this.protocol;
    }

    public String getConfig() {
        return config;
    }

    public boolean isFreeServer() {
        return isFreeServer;
    }

    public String getServerName() {
        return serverName;
    }
}
