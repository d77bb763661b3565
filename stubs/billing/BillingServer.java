/*
 * Stand-in for the billing server, on the JDK's HTTP server bound to 127.0.0.1. GET answers the
 * body put for the request's path (query ignored), 404 when none; a status path with none put
 * answers an unpaid payment. Each request is printed as an access log line.
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BillingServer {
    private static final String UNPAID = "<payment status=\"pending\" final=\"false\"/>";

    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * Sets the XML answered for a path such as /service/key or /status/123.
     */
    public void put(String path, String xml) {
        answers.put(path, xml);
    }

    /**
     * Starts the server on a free port and returns the port.
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String path = exchange.getRequestURI().getPath();
        String xml = answers.get(path);
        if (xml == null && path.startsWith("/status/")) {
            xml = UNPAID;
        }
        byte[] body = xml == null ? new byte[0] : xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(xml == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
