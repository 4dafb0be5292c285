package it.alviro.vendite.dev;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Personal identity through Supabase Auth (GoTrue REST API). Every network call runs on the
 * caller's thread, so callers must already be on a worker thread. The session is kept encrypted
 * in SecureStore as one JSON string: access_token, refresh_token, expires_at (epoch seconds) and
 * user.
 */
public final class SupabaseIdentity {
    private static final String PREFS = "pt_supabase_session_v1";
    private static final String KEY = "session";
    private static final String TAG = "ALVIRO_AUTH";
    /**
     * A token that expires within this many seconds counts as expired for network use, so it
     * does not lapse in flight.
     */
    private static final long SKEW = 30L;
    private static final int TIMEOUT = 15_000;
    private static final String UNREACHABLE = "Servizio di accesso non raggiungibile.";
    private static final String REVOKED = "Sessione scaduta o revocata: accedi di nuovo.";
    private static final String BAD_LINK = "Link di invito non valido o scaduto.";

    /** Checked, so callers must decide what to show; the message is short Italian UI text. */
    public static final class AuthException extends Exception {
        public AuthException(String message) { super(message); }
    }

    /** One HTTP answer: the status and the parsed JSON body (null when empty or not JSON). */
    static final class Reply {
        final int code; final Object body;
        Reply(int code, Object body) { this.code = code; this.body = body; }
        boolean ok() { return code >= 200 && code < 300; }
        JSONObject object() { return body instanceof JSONObject ? (JSONObject) body : null; }
    }

    private SupabaseIdentity() {}

    // The system properties let a run point at a local stand-in. The defaults are the build
    // constants, which stay placeholders until configured.
    static String url() {
        String u = System.getProperty("alviro.supabase.url", "https://" + UpdateClient.PROJECT + ".supabase.co");
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }
    static String key() { return System.getProperty("alviro.supabase.key", BuildConfig.SUPABASE_PUBLISHABLE_KEY); }

    public static boolean isConfigured() {
        String k = key(), u = url();
        return k != null && !k.trim().isEmpty() && !k.startsWith("YOUR_") && !u.contains("YOUR_")
                && (u.startsWith("https://") || u.startsWith("http://"));
    }

    // ---- Local session ----

    private static JSONObject stored(Activity a) {
        try {
            String raw = SecureStore.get(a, PREFS, KEY, "");
            if (raw.isEmpty()) return null;
            JSONObject s = new JSONObject(raw);
            return s.optString("access_token").isEmpty() ? null : s;
        } catch (Exception e) { return null; }
    }

    private static void clear(Activity a) {
        a.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().remove(KEY).commit();
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    private static boolean expired(JSONObject s, long margin) { return s.optLong("expires_at", 0L) <= now() + margin; }

    /** The "aal" claim of the JWT payload, lowercase, or "" when the token is not readable. */
    private static String aal(String jwt) {
        try {
            String[] parts = jwt.split("\\.");
            if (parts.length != 3) return "";
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("aal", "").toLowerCase(Locale.ROOT);
        } catch (Exception e) { return ""; }
    }

    /**
     * Builds the stored form from a token answer (grant, verify or callback) and saves it. A
     * missing expires_at is computed from expires_in.
     */
    private static JSONObject store(Activity a, JSONObject r, JSONObject user) throws AuthException {
        String access = r == null ? "" : r.optString("access_token", "");
        String refresh = r == null ? "" : r.optString("refresh_token", "");
        if (access.isEmpty() || refresh.isEmpty()) throw new AuthException("Risposta del servizio di accesso non valida.");
        long expiresAt = r.optLong("expires_at", 0L);
        if (expiresAt <= 0L) expiresAt = now() + r.optLong("expires_in", 3600L);
        try {
            JSONObject s = new JSONObject().put("access_token", access).put("refresh_token", refresh)
                    .put("expires_at", expiresAt).put("user", user != null ? user : r.optJSONObject("user") != null ? r.optJSONObject("user") : new JSONObject());
            return save(a, s);
        } catch (AuthException e) { throw e; }
        catch (Exception e) { throw new AuthException("Risposta del servizio di accesso non valida."); }
    }

    private static JSONObject save(Activity a, JSONObject s) throws AuthException {
        boolean ok;
        try { ok = SecureStore.put(a, PREFS, KEY, s.toString()); } catch (RuntimeException e) { ok = false; }
        if (!ok) throw new AuthException("Sessione non memorizzata sul dispositivo.");
        return s;
    }

    public static String localAssurance(Activity a) {
        JSONObject s = stored(a);
        if (s == null) return "NONE";
        if (expired(s, 0L)) return "EXPIRED";
        String level = aal(s.optString("access_token"));
        return "aal2".equals(level) ? "AAL2" : "aal1".equals(level) ? "AAL1" : "NONE";
    }

    public static String currentAccessTokenForGateway(Activity a) throws AuthException {
        JSONObject s = stored(a);
        if (s == null) throw new AuthException("Nessuna sessione attiva.");
        if (expired(s, SKEW)) throw new AuthException("Sessione scaduta.");
        String token = s.optString("access_token");
        if (!"aal2".equals(aal(token))) throw new AuthException("Verifica Authenticator richiesta.");
        return token;
    }

    // ---- Flows ----

    public static JSONObject signIn(Activity a, String email, String password) throws AuthException {
        requireConfigured();
        Reply r = call("POST", "/auth/v1/token?grant_type=password", null, body("email", email, "password", password));
        if (!r.ok()) throw refusal(r, "Email o password non corretti.");
        clear(a);
        return store(a, r.object(), null);
    }

    /** Returns null when no session is stored. Refreshes an expired token, then asks the server. */
    public static JSONObject verifySession(Activity a) throws AuthException {
        requireConfigured();
        JSONObject s = stored(a);
        if (s == null) return null;
        if (expired(s, SKEW)) s = refresh(a, s);
        Reply r = call("GET", "/auth/v1/user", s.optString("access_token"), null);
        // Any 4xx means the token is refused (revoked, user gone): the local copy is deleted.
        if (r.code >= 400 && r.code < 500) clear(a);
        if (!r.ok() || r.object() == null) throw refusal(r, REVOKED);
        try { s.put("user", r.object()); } catch (Exception ignored) {}
        save(a, s);
        return s;
    }

    private static JSONObject refresh(Activity a, JSONObject s) throws AuthException {
        Reply r = call("POST", "/auth/v1/token?grant_type=refresh_token", null, body("refresh_token", s.optString("refresh_token")));
        if (!r.ok()) {
            // 4xx means the refresh token is spent or revoked; 5xx keeps the session for a retry.
            if (r.code >= 400 && r.code < 500) clear(a);
            throw refusal(r, REVOKED);
        }
        return store(a, r.object(), s.optJSONObject("user"));
    }

    public static JSONObject verifyMfa(Activity a, String code) throws AuthException {
        requireConfigured();
        JSONObject s = stored(a);
        if (s == null) throw new AuthException("Nessuna sessione attiva: accedi con email e password.");
        if (expired(s, SKEW)) s = refresh(a, s);
        String access = s.optString("access_token");
        Reply u = call("GET", "/auth/v1/user", access, null);
        if (u.code == 401 || u.code == 403) { clear(a); throw refusal(u, REVOKED); }
        if (!u.ok() || u.object() == null) throw refusal(u, REVOKED);
        String factor = null;
        JSONArray factors = u.object().optJSONArray("factors");
        for (int i = 0; factors != null && i < factors.length() && factor == null; i++) {
            JSONObject f = factors.optJSONObject(i);
            if (f != null && "totp".equals(f.optString("factor_type")) && "verified".equals(f.optString("status"))) factor = f.optString("id");
        }
        // The id goes into the path, so only the UUID shape is accepted.
        if (factor == null || !factor.matches("[0-9a-fA-F-]{36}")) throw new AuthException("Authenticator non associato a questo account: rivolgiti all'amministratore.");
        Reply ch = call("POST", "/auth/v1/factors/" + factor + "/challenge", access, new JSONObject());
        String challenge = ch.object() == null ? "" : ch.object().optString("id", "");
        if (!ch.ok() || challenge.isEmpty()) throw refusal(ch, "Verifica Authenticator non avviata.");
        Reply v = call("POST", "/auth/v1/factors/" + factor + "/verify", access, body("challenge_id", challenge, "code", code));
        if (!v.ok()) throw refusal(v, "Codice Authenticator non valido.");
        if (v.object() == null || !"aal2".equals(aal(v.object().optString("access_token")))) throw new AuthException("Risposta del servizio di accesso non valida.");
        return store(a, v.object(), u.object());
    }

    /** The local session is always deleted; true only when the server confirmed the logout. */
    public static boolean signOut(Activity a) {
        JSONObject s = stored(a);
        try {
            if (s == null || !isConfigured()) return false;
            return call("POST", "/auth/v1/logout", s.optString("access_token"), new JSONObject()).ok();
        } catch (Exception e) { return false; }
        finally { clear(a); }
    }

    public static void requestPasswordRecovery(String email) throws AuthException {
        requireConfigured();
        Reply r = call("POST", "/auth/v1/recover", null, body("email", email));
        if (!r.ok()) throw refusal(r, "Richiesta di recupero non accettata.");
    }

    /**
     * Exchanges the emailed code for a short recovery session, sets the new password with it and
     * logs that session out. Nothing is stored; the logout (global scope) also revokes the
     * previous device session, so the local copy is deleted as well.
     */
    public static void resetPasswordWithCode(Activity a, String email, String otp, String newPassword) throws AuthException {
        requireConfigured();
        Reply v = call("POST", "/auth/v1/verify", null, body("type", "recovery", "email", email, "token", otp));
        String access = v.object() == null ? "" : v.object().optString("access_token", "");
        if (!v.ok() || access.isEmpty()) throw refusal(v, "Codice di recupero non valido o scaduto.");
        Reply p = call("PUT", "/auth/v1/user", access, body("password", newPassword));
        if (!p.ok()) throw refusal(p, "Nuova password non accettata.");
        try { call("POST", "/auth/v1/logout", access, new JSONObject()); } catch (AuthException ignored) {}
        clear(a);
    }

    /** Invite or magic link: alviro://auth...#access_token=...&refresh_token=...&expires_in=... */
    public static JSONObject acceptCallback(Activity a, Uri uri) throws AuthException {
        requireConfigured();
        if (uri == null || !"alviro".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) throw new AuthException(BAD_LINK);
        // The fragment is parsed as a query string; parameters in the query are accepted too.
        String fragment = uri.getEncodedFragment();
        Uri f = Uri.parse("alviro://auth/?" + (fragment == null ? "" : fragment));
        JSONObject tokens = new JSONObject();
        try {
            for (String name : new String[]{"access_token", "refresh_token", "expires_in", "expires_at"}) {
                String value = f.getQueryParameter(name);
                if (value == null || value.isEmpty()) value = uri.getQueryParameter(name);
                if (value != null && !value.isEmpty()) tokens.put(name, name.startsWith("expires") ? Long.parseLong(value) : value);
            }
        } catch (Exception e) { throw new AuthException(BAD_LINK); }
        String access = tokens.optString("access_token", "");
        if (access.isEmpty() || tokens.optString("refresh_token", "").isEmpty()) throw new AuthException(BAD_LINK);
        Reply u = call("GET", "/auth/v1/user", access, null);
        if (!u.ok() || u.object() == null) { log(u); throw new AuthException(BAD_LINK); }
        clear(a);
        return store(a, tokens, u.object());
    }

    // ---- HTTP ----

    private static void requireConfigured() throws AuthException {
        if (!isConfigured()) throw new AuthException("Accesso non configurato.");
    }

    private static JSONObject body(String... pairs) throws AuthException {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i + 1 < pairs.length; i += 2) o.put(pairs[i], pairs[i + 1] == null ? "" : pairs[i + 1]);
            return o;
        } catch (Exception e) { throw new AuthException("Richiesta non valida."); }
    }

    /** Network or I/O failure -> AuthException(UNREACHABLE). Any HTTP status is returned. Shared with ConsignmentClient. */
    static Reply call(String method, String path, String bearer, JSONObject body) throws AuthException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url() + path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(TIMEOUT); c.setReadTimeout(TIMEOUT);
            c.setUseCaches(false); c.setInstanceFollowRedirects(false);
            c.setRequestProperty("apikey", key());
            c.setRequestProperty("Accept", "application/json");
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            if (body != null) {
                c.setRequestProperty("Content-Type", "application/json");
                c.setDoOutput(true);
                byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream os = c.getOutputStream()) { os.write(raw); }
            }
            int code = c.getResponseCode();
            return new Reply(code, parse(read(code < 400 ? c.getInputStream() : c.getErrorStream())));
        } catch (Exception e) {
            Log.w(TAG, method + " " + path.replaceAll("\\?.*", "") + ": " + e.getClass().getSimpleName());
            throw new AuthException(UNREACHABLE);
        } finally { if (c != null) c.disconnect(); }
    }

    /** Reads at most 512 KiB. */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream is = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) != -1) {
                if (out.size() + n > 512 * 1024) throw new IOException("Risposta troppo grande");
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** JSONObject, JSONArray, or null for an empty or non-JSON body. */
    private static Object parse(String text) {
        String t = text == null ? "" : text.trim();
        try {
            if (t.startsWith("{")) return new JSONObject(t);
            if (t.startsWith("[")) return new JSONArray(t);
        } catch (Exception ignored) {}
        return null;
    }

    private static void log(Reply r) {
        JSONObject e = r.object() == null ? new JSONObject() : r.object();
        String reason = e.optString("error_description", e.optString("msg", e.optString("message", e.optString("error", ""))));
        Log.w(TAG, "HTTP " + r.code + " " + e.optString("error_code", "") + " " + reason);
    }

    /** Maps a refused answer to Italian text; badRequest is the flow-specific 400/422 meaning. */
    private static AuthException refusal(Reply r, String badRequest) {
        log(r);
        String codeName = r.object() == null ? "" : r.object().optString("error_code", "");
        if (r.code == 429 || codeName.startsWith("over_")) return new AuthException("Troppi tentativi: attendi qualche minuto e riprova.");
        if ("email_not_confirmed".equals(codeName)) return new AuthException("Email non ancora confermata.");
        if (r.code == 400 || r.code == 422 || r.code == 404) return new AuthException(badRequest);
        if (r.code == 401 || r.code == 403) return new AuthException(REVOKED.equals(badRequest) ? REVOKED : "Accesso rifiutato dal servizio.");
        if (r.ok()) return new AuthException("Risposta del servizio di accesso non valida.");
        return new AuthException("Servizio di accesso non disponibile (HTTP " + r.code + ").");
    }
}
