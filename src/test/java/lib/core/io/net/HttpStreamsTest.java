/*
 * Starts a local HTTP server for each test and checks that HttpStreams.open follows a redirect
 * through to the body. The server answers /old with a 302 pointing to /tv.m3u and every other path
 * with a short playlist header, so the test passes only if the stream ends up at the second path.
 */
package lib.core.io.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpStreamsTest {

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port it actually
        // bound after start.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/old")) {
                exchange.getResponseHeaders().add("Location", "/tv.m3u");
                // A length of -1 sends no response body, so the client gets only the status and
                // the Location header.
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = "#EXTM3U\n".getBytes(StandardCharsets.UTF_8);
                // The exact body length is declared before writing, and the close that follows
                // ends the exchange in both branches.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, freeing its port before the next test.
        server.stop(0);
    }

    @Test
    public void followsRedirects() throws IOException {
        try (InputStream in = HttpStreams.open(new URL(base + "/old"))) {
            assertEquals("#EXTM3U\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
