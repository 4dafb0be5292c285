package it.alviro.vendite.dev;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consignment (Conto Vendita) calls: PostgREST RPC functions under the signed-in user's own
 * Supabase session. Authorization is decided by the server functions; this client only limits
 * which function names can be called.
 */
public final class ConsignmentClient {
    public interface Callback { void complete(JSONObject result, String error); }
    private ConsignmentClient() {}

    /** Read-only functions: any name with the pt_cv_ prefix. */
    public static void read(Activity a, String rpc, JSONObject params, Callback cb) {
        run(a, rpc != null && rpc.matches("pt_cv_[a-z0-9_]{1,60}") ? rpc : null, params, cb);
    }

    /** Writes: only the two return functions. */
    public static void writeReturn(Activity a, String rpc, JSONObject params, Callback cb) {
        run(a, "pt_cv_reso_avvia".equals(rpc) || "pt_cv_reso_conferma".equals(rpc) ? rpc : null, params, cb);
    }

    /**
     * POST {url}/rest/v1/rpc/{rpc} on a background thread. The callback runs exactly once, on the
     * UI thread. An array answer is wrapped as {"items": [...]}.
     */
    private static void run(Activity a, String rpc, JSONObject params, Callback cb) {
        new Thread(() -> {
            JSONObject out = null; String err = null; HttpURLConnection c = null;
            try {
                if (rpc == null) throw new SupabaseIdentity.AuthException("Funzione Conto Vendita non autorizzata.");
                if (!SupabaseIdentity.isConfigured()) throw new SupabaseIdentity.AuthException("Accesso non configurato.");
                String token;
                // One verification (refresh if expired) and one retry, as GatewayClient does.
                try { token = SupabaseIdentity.currentAccessTokenForGateway(a); }
                catch (SupabaseIdentity.AuthException first) {
                    if (SupabaseIdentity.verifySession(a) == null) throw new SupabaseIdentity.AuthException("Accedi con la tua identità ALVIRO (email, password e Authenticator).");
                    token = SupabaseIdentity.currentAccessTokenForGateway(a);
                }
                c = (HttpURLConnection) new URL(SupabaseIdentity.url() + "/rest/v1/rpc/" + rpc).openConnection();
                c.setRequestMethod("POST"); c.setConnectTimeout(15_000); c.setReadTimeout(15_000);
                c.setUseCaches(false); c.setInstanceFollowRedirects(false);
                c.setRequestProperty("apikey", SupabaseIdentity.key());
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Accept", "application/json");
                c.setDoOutput(true);
                byte[] raw = (params == null ? new JSONObject() : params).toString().getBytes(StandardCharsets.UTF_8);
                if (raw.length > 64 * 1024) throw new SupabaseIdentity.AuthException("Richiesta troppo grande.");
                try (OutputStream os = c.getOutputStream()) { os.write(raw); }
                int code = c.getResponseCode();
                Object body = SupabaseIdentity.parse(SupabaseIdentity.read(code < 400 ? c.getInputStream() : c.getErrorStream()));
                if (code < 200 || code >= 300) {
                    String m = body instanceof JSONObject ? ((JSONObject) body).optString("message", "") : "";
                    err = m.isEmpty() ? "HTTP " + code : m;
                } else if (body instanceof JSONObject) out = (JSONObject) body;
                else if (body instanceof JSONArray) out = new JSONObject().put("items", body);
                else err = "Risposta del server non valida.";
            } catch (SupabaseIdentity.AuthException e) {
                // Own refusals and identity errors carry their Italian text; anything else is a
                // transport failure.
                err = e.getMessage();
            }
            catch (Exception e) { err = "Server Conto Vendita non raggiungibile."; }
            finally { if (c != null) c.disconnect(); }
            final JSONObject fo = out; final String fe = err;
            a.runOnUiThread(() -> cb.complete(fo, fe));
        }, "pt-consignment-rpc").start();
    }
}
