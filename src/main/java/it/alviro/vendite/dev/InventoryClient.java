package it.alviro.vendite.dev;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class InventoryClient {
    private static final String BASE = "http://127.0.0.1:8766";

    /**
     * In the local-bridge path the callback gets either a parsed response with a null error, or a
     * null result with a readable error message.
     */
    public interface Callback { void complete(JSONObject result, String error); }
    private InventoryClient() {}

    public static void post(
            Activity activity, String endpoint, JSONObject payload,
            String bearer, Callback callback) {
        if (!AppProfile.isTest(activity)) {
            callback.complete(null, "Bridge collaudo accessibile solo all'Owner in modalità TEST.");
            return;
        }
        // Only these eight paths are accepted. Any other path throws IllegalArgumentException
        // synchronously instead of calling the callback, so callers must catch it.
        if (!endpoint.equals("/pair") && !endpoint.equals("/inventory/start")
                && !endpoint.equals("/inventory/items")
                && !endpoint.equals("/inventory/lookup")
                && !endpoint.equals("/newcard/save")
                && !endpoint.equals("/inventory/confirm")
                && !endpoint.equals("/ai/cloud/review")
                && !endpoint.equals("/ai/cloud/budget")) {
            throw new IllegalArgumentException("Endpoint non autorizzato");
        }
        // Builds without FLAG_DEBUGGABLE fail this bitmask test, so they report an error and never
        // open a connection.
        if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            callback.complete(null,
                    "Il bridge di collaudo USB non e' disponibile in release.");
            return;
        }
        if (GatewayClient.isConfigured(activity)
                && ("/ai/cloud/review".equals(endpoint)
                || "/ai/cloud/budget".equals(endpoint))) {
            // Con il gateway configurato le richieste cloud passano da lì,
            // non dal bridge locale 127.0.0.1.
            GatewayClient.post(activity, endpoint, payload,
                    (result, error) -> callback.complete(result, error));
            return;
        }
        // The blocking HTTP exchange runs on a named worker thread. Result and error are gathered
        // in locals and delivered once, after finally has closed the connection.
        new Thread(() -> {
            JSONObject result = null;
            String error = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(BASE + endpoint);
                if (!"127.0.0.1".equals(url.getHost()) || url.getPort() != 8766) {
                    throw new SecurityException("Connessione non consentita");
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(7000);
            // La revisione cloud ha un timeout di lettura più lungo.
            connection.setReadTimeout("/ai/cloud/review"
                            .equals(endpoint)
                    ? 45000 : 12000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Accept", "application/json");
                // A null or empty bearer sends no Authorization header; the /pair call relies on
                // this because no credential exists yet.
                if (bearer != null && !bearer.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + bearer);
                }
                connection.setDoOutput(true);
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Bodies over 60,000 UTF-8 bytes are refused before the output stream is opened.
                // The limit counts bytes, so multi-byte characters use more of it.
                if (body.length > 60_000) {
                    throw new IllegalArgumentException("Richiesta troppo grande");
                }
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                int status = connection.getResponseCode();
                // Le risposte di errore arrivano da getErrorStream().
                try (InputStream input = status < 400
                        ? connection.getInputStream() : connection.getErrorStream()) {
                    if (input == null) throw new IllegalStateException("Nessuna risposta dal servizio");
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] chunk = new byte[2048]; int read;
                    while ((read = input.read(chunk)) != -1) {
                        // The size check runs before each write, so the buffer never holds more
                        // than 65,536 bytes. With 64,000 bytes buffered, a 2,048-byte read gives
                        // 66,048 and aborts.
                        if (output.size() + read > 65_536) {
                            throw new IllegalStateException("Risposta eccessiva");
                        }
                        output.write(chunk, 0, read);
                    }
                    // A body that is not a JSON object throws JSONException here and becomes the
                    // error string.
                    result = new JSONObject(output.toString("UTF-8"));
                }
                // Any status other than 200, including other 2xx codes, becomes an error. For
                // example, HTTP 409 with {"error":"busy"} yields "busy (HTTP 409)" and a null
                // result.
                if (status != 200) {
                    error = result.optString("error", "Errore del server")
                            + " (HTTP " + status + ")";
                    result = null;
                }
            } catch (Exception e) {
                // Every failure, including the host and size checks above, becomes "SimpleName:
                // message" for the callback.
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
            }
            // The values are copied into final locals because the lambda cannot capture variables
            // that were reassigned.
            final JSONObject finalResult = result; final String finalError = error;
            activity.runOnUiThread(() -> callback.complete(finalResult, finalError));
        }, "pt-inventory-usb-alpha").start();
    }
}
