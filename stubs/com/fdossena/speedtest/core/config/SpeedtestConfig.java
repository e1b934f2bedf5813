// Replacement for the speedtest client (not served): it really pings each test point and measures a download over HTTP.
package com.fdossena.speedtest.core.config;

import org.json.JSONObject;

public class SpeedtestConfig {
    private final double downloadSeconds;

    /**
     * "time_dl_max" is the download time in seconds, 15 when not given.
     */
    public SpeedtestConfig(JSONObject json) {
        this.downloadSeconds = json.optDouble("time_dl_max", 15);
    }

    public long getDownloadTimeMillis() {
        return (long) (downloadSeconds * 1000);
    }
}
