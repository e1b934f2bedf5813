// Replacement for the speedtest client (not served): it really pings each test point and measures a download over HTTP.
package com.fdossena.speedtest.core;

import com.fdossena.speedtest.core.config.SpeedtestConfig;
import com.fdossena.speedtest.core.config.TelemetryConfig;
import com.fdossena.speedtest.core.serverSelector.TestPoint;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Server selection and the test run on background threads; handlers are called there.
 */
public class Speedtest {
    private static final long REPORT_INTERVAL = 200;

    private final OkHttpClient client = new OkHttpClient();
    private final List<TestPoint> testPoints = new ArrayList<>();
    private SpeedtestConfig config = new SpeedtestConfig(new JSONObject());
    private TestPoint selectedServer;
    private volatile boolean aborted;

    public abstract static class ServerSelectedHandler {
        public abstract void onServerSelected(TestPoint server);
    }

    public abstract static class SpeedtestHandler {
        public abstract void onDownloadUpdate(double result, double progress);

        public abstract void onUploadUpdate(double result, double progress);

        public abstract void onPingJitterUpdate(double result, double progress, double jitter);

        public abstract void onIPInfoUpdate(String result);

        public abstract void onTestIDReceived(String id, String result);

        public abstract void onEnd();

        public abstract void onCriticalFailure(String err);
    }

    public void setSpeedtestConfig(SpeedtestConfig config) {
        this.config = config;
    }

    /**
     * Results are not sent anywhere by this replacement.
     */
    public void setTelemetryConfig(TelemetryConfig telemetryConfig) {
    }

    public void addTestPoint(JSONObject json) throws JSONException {
        testPoints.add(new TestPoint(json));
    }

    public void setSelectedServer(TestPoint server) {
        this.selectedServer = server;
    }

    /**
     * Hands the test point that answers its ping fastest, or null when none answers.
     */
    public void selectServer(ServerSelectedHandler handler) {
        new Thread(() -> {
            TestPoint best = null;
            long bestPing = Long.MAX_VALUE;
            for (TestPoint testPoint : testPoints) {
                long ping = ping(testPoint);
                if (ping >= 0 && ping < bestPing) {
                    best = testPoint;
                    bestPing = ping;
                }
            }
            handler.onServerSelected(best);
        }).start();
    }

    /**
     * In nanoseconds; -1 when the test point doesn't answer.
     */
    private long ping(TestPoint testPoint) {
        long started = System.nanoTime();
        try (Response response = client.newCall(new Request.Builder().url(testPoint.getPingURL()).build()).execute()) {
            return response.isSuccessful() ? System.nanoTime() - started : -1;
        } catch (IOException | IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Downloads from the selected server for the configured time, then calls onEnd.
     */
    public void start(SpeedtestHandler handler) {
        aborted = false;
        // Runs only a download phase, so the upload, ping, IP info and test ID handlers are never
        // called, unlike the library's full test sequence.
        new Thread(() -> {
            try {
                download(handler);
                handler.onEnd();
            } catch (IOException | RuntimeException e) {
                handler.onCriticalFailure(e.getMessage());
            }
        }).start();
    }

    /**
     * Reports the speed in Mbit/s so far and the share of the test time gone.
     */
    private void download(SpeedtestHandler handler) throws IOException {
        Request request = new Request.Builder().url(selectedServer.getDownloadURL()).build();
        long duration = config.getDownloadTimeMillis();
        long started = System.currentTimeMillis();
        long elapsed = 0;
        long reported = 0;
        long bytes = 0;
        byte[] buffer = new byte[64 * 1024];
        while (elapsed < duration && !aborted) {
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Download failed: HTTP " + response.code());
                }
                InputStream in = response.body().byteStream();
                for (int n; elapsed < duration && !aborted && (n = in.read(buffer)) != -1; ) {
                    bytes += n;
                    elapsed = System.currentTimeMillis() - started;
                    if (elapsed - reported >= REPORT_INTERVAL) {
                        reported = elapsed;
                        handler.onDownloadUpdate(megabits(bytes, elapsed), Math.min(1.0, (double) elapsed / duration));
                    }
                }
            }
            elapsed = System.currentTimeMillis() - started;
        }
        if (aborted) {
            throw new IOException("Aborted");
        }
        handler.onDownloadUpdate(megabits(bytes, elapsed), 1.0);
    }

    private static double megabits(long bytes, long millis) {
        return bytes * 8 / 1000.0 / Math.max(millis, 1);
    }

    public void abort() {
        aborted = true;
    }
}
