/*
 * Runs an HTTP server on the loopback address. Each POST body is inflated and parsed on the
 * server's thread and added to batches, which tests poll. An unreadable body gets 400 and other
 * methods 405.
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the collector server, which can't be had here: on POST to /v1/inflate/android it
 * inflates the zlib body, reads the batch's JSON, prints one line for it and answers 200 with the
 * number of frames. Start it from the command line with a port, or in-process with start(port).
 */
public class Collector {

    public static final String PATH = "/v1/inflate/android";

    /**
     * Every batch received, as the JSON the library sent.
     */
    public final BlockingQueue<JSONObject> batches = new LinkedBlockingQueue<>();
    private final HttpServer server;

    private Collector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static Collector start(int port) throws IOException {
        return new Collector(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        String answer = "POST only";
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream body = new InflaterInputStream(exchange.getRequestBody())) {
                JSONObject batch = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8));
                int frames = 0;
                for (String line : batch.getString("motion").split("\\R")) {
                    if (!line.isEmpty()) {
                        frames++;
                    }
                }
                System.out.println("collector: app " + batch.optString("appId") + ", advertiser "
                        + batch.optString("advertiserId") + ", session start "
                        + batch.optLong("startTimestamp") + ", " + frames + " frames");
                batches.add(batch);
                status = 200;
                answer = String.valueOf(frames);
            } catch (Exception e) {
                status = 400;
                answer = "unreadable batch: " + e;
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Collector collector = start(Integer.parseInt(args[0]));
        System.out.println("collector listening at " + collector.url());
    }
}
