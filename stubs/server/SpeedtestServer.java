// Replacement for the speedtest server (not to be had here): it serves the ping and download paths on loopback.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.Executors;

public class SpeedtestServer {
    private static final int CHUNK_COUNT = 64;

    private final HttpServer server;

    /**
     * Listens on a free loopback port until stop().
     */
    public SpeedtestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        byte[] chunk = new byte[64 * 1024];
        new Random().nextBytes(chunk);
        server.createContext("/garbage", exchange -> {
            exchange.sendResponseHeaders(200, (long) chunk.length * CHUNK_COUNT);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < CHUNK_COUNT; i++) {
                    out.write(chunk);
                }
            } catch (IOException e) {
                // The client stopped reading.
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The test point entry that names this server.
     */
    public String testPointJson() {
        return "{\"name\": \"Loopback\", \"server\": \"http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/\", \"dlURL\": \"garbage\", \"pingURL\": \"empty\"}";
    }

    public void stop() {
        server.stop(0);
    }
}
