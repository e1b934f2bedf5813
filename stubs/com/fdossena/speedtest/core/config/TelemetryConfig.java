// Replacement for the speedtest client (not served): it really pings each test point and measures a download over HTTP.
package com.fdossena.speedtest.core.config;

import org.json.JSONObject;

/**
 * Accepted and not used: this replacement sends no telemetry.
 */
public class TelemetryConfig {
    public TelemetryConfig(JSONObject json) {
    }
}
