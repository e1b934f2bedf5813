/*
 * Runs the speedtest module against a local SpeedtestServer, started for each test and stopped
 * after it, and reads the events JavaScript hears. These are download updates followed by onEnd,
 * an abort reported as onError after stop, and onError for a test point with nothing listening.
 * Events arrive asynchronously, so the checks wait on the event queue and poll isRunning.
 */
package com.calnetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import server.SpeedtestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestTest {
    private final RunningApp js = new RunningApp();
    private final SpeedtestServer server = new SpeedtestServer();

    public SpeedtestTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The module clears its running test just after the last event.
     */
    private void assertStopsRunning() throws InterruptedException {
        // Waits for at most 50 polls of 20 ms, about one second, before the final check.
        for (int i = 0; i < 50 && RunningApp.value(js.speedtest::isRunning).equals("true"); i++) {
            Thread.sleep(20);
        }
        assertEquals("false", RunningApp.value(js.speedtest::isRunning));
    }

    @Test
    public void measuresADownloadFromTheTestPoint() throws Exception {
        js.speedtest.runSpeedtest(server.testPointJson(), "{\"time_dl_max\": 1}", "{}");

        String event = js.nextEvent();
        assertTrue(event, event.startsWith("onDownloadUpdate {result="));
        assertEquals("true", RunningApp.value(js.speedtest::isRunning));
        String last = event;
        while (!(event = js.nextEvent()).startsWith("onEnd")) {
            last = event;
        }
        // The last update before onEnd must show a positive result and a progress of 1.0, so the
        // download ran to completion.
        assertTrue(last, last.matches("onDownloadUpdate \\{result=[1-9][0-9.E]*, progress=1\\.0}"));
        assertStopsRunning();
    }

    @Test
    public void stopEndsARunningTest() throws Exception {
        js.speedtest.runSpeedtest(server.testPointJson(), "{\"time_dl_max\": 60}", "{}");
        assertTrue(js.nextEvent().startsWith("onDownloadUpdate"));

        js.speedtest.stop();

        String event;
        do {
            event = js.nextEvent();
        } while (event.startsWith("onDownloadUpdate"));
        assertEquals("onError {error=Aborted}", event);
        assertStopsRunning();
    }

    @Test
    public void aTestPointThatDoesNotAnswerIsAnError() throws Exception {
        int closedPort;
        // Opening and then closing a socket on port 0 yields a free port that nothing listens on,
        // so the test point cannot answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        js.speedtest.runSpeedtest("{\"name\": \"Gone\", \"server\": \"http://localhost:" + closedPort
                + "/\", \"dlURL\": \"garbage\", \"pingURL\": \"empty\"}", "{}", "{}");

        assertEquals("onError {error=Server not selected}", js.nextEvent());
        assertEquals("false", RunningApp.value(js.speedtest::isRunning));
    }
}
