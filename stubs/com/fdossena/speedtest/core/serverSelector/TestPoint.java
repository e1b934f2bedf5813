// Replacement for the speedtest client (not served): it really pings each test point and measures a download over HTTP.
package com.fdossena.speedtest.core.serverSelector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server entry: its name, base address, and download and ping paths under it.
 */
public class TestPoint {
    private final String name;
    private final String server;
    private final String dlURL;
    private final String pingURL;

    public TestPoint(JSONObject json) throws JSONException {
        this.name = json.optString("name");
        this.server = json.getString("server");
        this.dlURL = json.getString("dlURL");
        this.pingURL = json.getString("pingURL");
    }

    public String getDownloadURL() {
        return server + dlURL;
    }

    public String getPingURL() {
        return server + pingURL;
    }

    @Override
    public String toString() {
        return name + " (" + server + ")";
    }
}
