package it.alviro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in for the PC's loopback catalog service (http://127.0.0.1:8765), which CatalogClient
 * uses while no PC is paired: POST /catalog/search and /catalog/price with a JSON body, answered
 * by Catalog from the seed catalogue. Other paths get 404, a bad request 400 {"error": ...}.
 */
public final class LoopbackCatalog {
    private LoopbackCatalog() {}

    /**
     * Starts the service once per JVM (each Robolectric sandbox loads this class anew, so the mark
     * is a system property); later calls do nothing.
     */
    public static void start() throws Exception {
        synchronized (System.class) {
            if (System.getProperty("alviro.loopback.catalog") != null) return;
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8765), 0);
            server.createContext("/catalog/", LoopbackCatalog::handle);
            server.start();
            System.setProperty("alviro.loopback.catalog", "127.0.0.1:8765");
        }
    }

    private static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        JSONObject out;
        try {
            JSONObject answer = !"POST".equals(exchange.getRequestMethod())
                    || !("/catalog/search".equals(path) || "/catalog/price".equals(path)) ? null
                    : Catalog.answer(path, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            status = answer == null ? 404 : 200;
            out = answer == null ? new JSONObject().put("error", "Endpoint non disponibile") : answer;
        } catch (Exception e) {
            status = 400;
            out = new JSONObject();
            try { out.put("error", String.valueOf(e.getMessage())); } catch (Exception ignored) {}
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(bytes); }
    }
}
