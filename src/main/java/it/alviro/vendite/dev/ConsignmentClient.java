package it.alviro.vendite.dev;

import android.app.Activity;

import java.io.IOException;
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
     * POST {url}/rest/v1/rpc/{rpc} through SupabaseIdentity.call, on a background thread. The
     * callback runs exactly once, on the UI thread. An array answer is wrapped as {"items": [...]}.
     */
    private static void run(Activity a, String rpc, JSONObject params, Callback cb) {
        new Thread(() -> {
            JSONObject out = null; String err = null;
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
                JSONObject body = params == null ? new JSONObject() : params;
                if (body.toString().getBytes(StandardCharsets.UTF_8).length > 64 * 1024) throw new SupabaseIdentity.AuthException("Richiesta troppo grande.");
                SupabaseIdentity.Reply r;
                // call() fails only when the server cannot be reached.
                try { r = SupabaseIdentity.call("POST", "/rest/v1/rpc/" + rpc, token, body); }
                catch (SupabaseIdentity.AuthException unreachable) { throw new IOException(unreachable); }
                if (!r.ok()) {
                    String m = r.object() == null ? "" : r.object().optString("message", "");
                    err = m.isEmpty() ? "HTTP " + r.code : m;
                } else if (r.object() != null) out = r.object();
                else if (r.body instanceof JSONArray) out = new JSONObject().put("items", r.body);
                else err = "Risposta del server non valida.";
            } catch (SupabaseIdentity.AuthException e) {
                // Own refusals and identity errors carry their Italian text; anything else is a
                // transport failure.
                err = e.getMessage();
            }
            catch (Exception e) { err = "Server Conto Vendita non raggiungibile."; }
            final JSONObject finalResult = out; final String finalError = err;
            a.runOnUiThread(() -> cb.complete(finalResult, finalError));
        }, "pt-consignment-rpc").start();
    }
}
