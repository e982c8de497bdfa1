/*
 * start() creates a single process-wide HTTP server, and later calls return early; events is
 * public and keeps each GLOT request body in the order it was added, across all tests.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the GLOT server and the subscription service, on this machine at the port that
 * wrapper.properties names. It prints and keeps each GLOT event it receives, and refuses every
 * subscription check.
 */
public class StubServer {
    public static final int PORT = 8089;
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/glot", exchange -> {
            String event;
            try (InputStream in = exchange.getRequestBody()) {
                event = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            events.add(event);
            System.out.println("GLOT server: event " + event);
            answer(exchange, 200, "ok");
        });
        server.createContext("/subscription", exchange -> {
            System.out.println("Subscription service: refused " + exchange.getRequestURI());
            answer(exchange, 403, "refused");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
