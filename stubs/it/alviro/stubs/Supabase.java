/*
 * Runs an in-memory imitation of Supabase Auth and of the app's RPC functions behind one loopback
 * HTTP server per JVM. Each request goes through exchange, which holds the class lock while route
 * checks the API key (only the invite link's GET skips this check), checks the bearer token
 * through caller where a route needs a user, and dispatches. A Redirect answer becomes a 303, null
 * becomes a 204, a Fail sends its own status and JSON body, and any other exception gives a 500.
 * The server's address and keys live in a JVM-wide system property, so start and admin work from
 * any sandboxed copy of the class. admin posts to /_stub/ or invite paths with the service key as
 * bearer, and reset reloads the seed into the shared maps.
 */
package it.alviro.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Supabase, the app's sign-in service and database: the Auth REST calls of
 * SupabaseIdentity (password and refresh grants, user, TOTP challenge and verify, logout, recovery
 * code and verify, password change, the invite link and its admin invite) and the Conto Vendita
 * RPC functions (/rest/v1/rpc/pt_cv_*) of ConsignmentClient. One plain HTTP server on 127.0.0.1
 * per JVM, state in memory from stubs/supabase-seed.json; passwords, TOTP codes (RFC 6238), the
 * HS256 access tokens (aal, expiry, live session) and the callers of each RPC are checked for
 * real. Mails (recovery code, invite link) are written to target/mailbox/<email>.txt.
 */
public final class Supabase {
    private static final String OWN = "alviro.supabase.stub", URL_KEY = "alviro.supabase.url", API_KEY = "alviro.supabase.key";
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", LOWER = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final Set<String> RETURNABLE = Set.of("ricevuto", "in_vendita", "scaduto");
    private static final Pattern FACTOR = Pattern.compile("/auth/v1/factors/([^/]+)/(challenge|verify)");
    private static final SecureRandom RANDOM = new SecureRandom();
    public static final Path MAILBOX = Paths.get(System.getProperty("alviro.supabase.mailbox", "target/mailbox"));

    // State of the server that this class started. Robolectric loads this class once per sandbox:
    // the other copies reach the one server of the JVM over HTTP (admin).
    private static String url, publishable, service;
    private static final byte[] JWT_KEY = new byte[32];
    private static long lifetime;
    private static final Map<String, JSONObject> users = new LinkedHashMap<>(), sessions = new HashMap<>(), refresh = new HashMap<>(),
            challenges = new HashMap<>(), codes = new HashMap<>(), invites = new HashMap<>(), lots = new LinkedHashMap<>(),
            items = new HashMap<>(), returns = new LinkedHashMap<>();

    private Supabase() {}

    // ---- Host side: start and the controls a test uses ----

    /** Starts the server once per JVM and points the app at it (alviro.supabase.url and .key). */
    public static synchronized void start() {
        String own = System.getProperty(OWN);
        if (own == null) System.setProperty(OWN, own = launch());
        String[] p = own.split(" ");
        System.setProperty(URL_KEY, p[0]);
        System.setProperty(API_KEY, p[1]);
    }

    /** Back to the seed: users, lots and objects as in the file; sessions, codes and returns dropped. */
    public static void reset() { admin("/_stub/reset", ""); }

    /** Lifetime of the access tokens issued from now on (Supabase's JWT expiry setting). */
    public static void tokenLifetime(int seconds) { admin("/_stub/lifetime", String.valueOf(seconds)); }

    /** The administrator invites a new user: the invite link is mailed. */
    public static void invite(String email) {
        admin("/auth/v1/invite?redirect_to=alviro://auth/callback", "{\"email\":" + JSONObject.quote(email) + "}");
    }

    /** The user (with "aal" and "session_id") of a valid, unexpired access token of a live session, or null. */
    public static JSONObject userOf(String accessToken) {
        String answer = admin("/_stub/user", accessToken == null ? "" : accessToken);
        try { return answer.isEmpty() ? null : new JSONObject(answer); } catch (Exception e) { return null; }
    }

    private static String admin(String path, String body) {
        start();
        String[] p = System.getProperty(OWN).split(" ");
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(p[0] + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("apikey", p[1]);
            c.setRequestProperty("Authorization", "Bearer " + p[2]);
            try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            String answer = new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
            if (code >= 400) throw new IllegalStateException(path + ": HTTP " + code + " " + answer);
            return answer;
        } catch (IOException e) { throw new IllegalStateException(path, e); }
    }

    private static String launch() {
        try {
            RANDOM.nextBytes(JWT_KEY);
            publishable = "sb_publishable_" + random(LOWER, 24);
            service = "sb_secret_" + random(LOWER, 32);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", Supabase::exchange);
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
            synchronized (Supabase.class) { load(); }
            return url + " " + publishable + " " + service;
        } catch (Exception e) { throw new IllegalStateException("Supabase stand-in not started", e); }
    }

    private static void load() throws Exception {
        for (Map<String, JSONObject> m : List.of(users, sessions, refresh, challenges, codes, invites, lots, items, returns)) m.clear();
        lifetime = 3600;
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("alviro.supabase.seed",
                "stubs/supabase-seed.json"))), StandardCharsets.UTF_8));
        JSONArray us = seed.getJSONArray("users");
        for (int i = 0; i < us.length(); i++) {
            JSONObject s = us.getJSONObject(i), u = new JSONObject().put("id", s.getString("id")).put("email", s.getString("email"))
                    .put("nome", s.optString("nome")).put("confirmed", true);
            setPassword(u, s.getString("password"));
            if (s.has("totp_secret")) u.put("secret", s.getString("totp_secret")).put("factor_id", UUID.nameUUIDFromBytes(s.getString("id").getBytes()).toString());
            users.put(u.getString("id"), u);
        }
        JSONArray ls = seed.getJSONArray("lotti");
        for (int i = 0; i < ls.length(); i++) {
            JSONObject l = ls.getJSONObject(i);
            JSONArray objects = l.getJSONArray("oggetti"), own = new JSONArray();
            for (int j = 0; j < objects.length(); j++) {
                JSONObject o = objects.getJSONObject(j).put("lotto_id", l.getString("id"));
                items.put(o.getString("id"), o);
                own.put(o.getString("id"));
            }
            lots.put(l.getString("id"), l.put("oggetti", own));
        }
    }

    // ---- HTTP ----

    private static final class Fail extends Exception {
        final int status; final String body;
        Fail(int status, JSONObject body) { super(null, null, false, false); this.status = status; this.body = body.toString(); }
    }
    private static final class Redirect { final String to; Redirect(String to) { this.to = to; } }

    private static Fail auth(int status, String code, String msg) throws Exception {
        return new Fail(status, new JSONObject().put("code", status).put("error_code", code).put("msg", msg));
    }
    private static Fail pg(int status, String code, String msg) throws Exception {
        return new Fail(status, new JSONObject().put("code", code).put("message", msg).put("details", JSONObject.NULL).put("hint", JSONObject.NULL));
    }

    private static void exchange(HttpExchange x) throws IOException {
        int status = 200; String body, location = null;
        try {
            String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Object r;
            synchronized (Supabase.class) { r = route(x.getRequestMethod(), x.getRequestURI(), x.getRequestHeaders(), text); }
            if (r instanceof Redirect) { status = 303; location = ((Redirect) r).to; body = ""; }
            else if (r == null) { status = 204; body = ""; }
            else body = r.toString();
        } catch (Fail f) { status = f.status; body = f.body; }
        catch (Exception e) { status = 500; body = "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}"; }
        byte[] raw = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        if (location != null) x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(status, raw.length == 0 ? -1 : raw.length);
        try (OutputStream o = x.getResponseBody()) { o.write(raw); }
    }

    private static Object route(String method, URI uri, Headers h, String text) throws Exception {
        String path = uri.getPath();
        Map<String, String> q = new HashMap<>();
        for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // The invite link is opened in the browser: no API key.
        if ("GET".equals(method) && "/auth/v1/verify".equals(path)) return acceptInvite(q);
        // Only the publishable key is accepted as apikey here. Supabase also takes its secret key
        // in this header.
        if (!publishable.equals(h.getFirst("apikey"))) throw new Fail(401, new JSONObject().put("message", "Invalid API key"));
        String a = h.getFirst("Authorization"), bearer = a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
        JSONObject in = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        if ("POST".equals(method) && path.startsWith("/rest/v1/rpc/")) return rpc(path.substring(13), caller(bearer, true), in);
        // The /_stub/ routes have no counterpart in Supabase. Here they, like the admin invite,
        // need the service key as bearer.
        if ((path.startsWith("/_stub/") || path.equals("/auth/v1/invite")) && !service.equals(bearer)) throw auth(403, "not_admin", "User not allowed");
        Matcher f = FACTOR.matcher(path);
        if ("POST".equals(method) && f.matches()) {
            JSONObject c = caller(bearer, false);
            return "challenge".equals(f.group(2)) ? challenge(c, f.group(1)) : verifyFactor(c, f.group(1), in);
        }
        switch (method + " " + path) {
            case "POST /auth/v1/token":
                if ("password".equals(q.get("grant_type"))) return password(in);
                if ("refresh_token".equals(q.get("grant_type"))) return refreshGrant(in);
                throw auth(400, "validation_failed", "Unsupported grant_type");
            case "GET /auth/v1/user": return userJson(users.get(caller(bearer, false).getString("sub")));
            case "PUT /auth/v1/user": return changePassword(caller(bearer, false), in);
            case "POST /auth/v1/logout": return logout(caller(bearer, false), q.getOrDefault("scope", "global"));
            case "POST /auth/v1/recover": return recover(in);
            case "POST /auth/v1/verify": return verifyRecovery(in);
            case "POST /auth/v1/invite": return invite(in, q.getOrDefault("redirect_to", "alviro://auth/callback"));
            case "POST /_stub/reset": load(); return new JSONObject();
            case "POST /_stub/lifetime": lifetime = Long.parseLong(text.trim()); return new JSONObject();
            case "POST /_stub/user":
                try {
                    JSONObject c = caller(text.trim(), false);
                    return userJson(users.get(c.getString("sub"))).put("aal", c.getString("aal")).put("session_id", c.getString("session_id"));
                } catch (Fail refused) { return ""; }
            default: throw auth(404, "not_found", "Not found: " + method + " " + path);
        }
    }

    // ---- Tokens and sessions ----

    private static long now() { return System.currentTimeMillis() / 1000L; }
    private static String iso(long epoch) { return Instant.ofEpochSecond(epoch).toString(); }
    private static String b64(byte[] raw) { return Base64.getUrlEncoder().withoutPadding().encodeToString(raw); }
    private static byte[] hmac(String alg, byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        return mac.doFinal(data);
    }
    private static String random(String alphabet, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return s.toString();
    }
    private static boolean same(String a, String b) {
        return a != null && b != null && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject newSession(JSONObject u, String aal, String method) throws Exception {
        JSONObject s = new JSONObject().put("id", UUID.randomUUID().toString()).put("user_id", u.getString("id")).put("aal", aal)
                .put("amr", new JSONArray().put(new JSONObject().put("method", method).put("timestamp", now())));
        sessions.put(s.getString("id"), s);
        return s;
    }

    /** A token answer for the session: a signed access token with its current aal and a new refresh token. */
    private static JSONObject issue(JSONObject s) throws Exception {
        JSONObject u = users.get(s.getString("user_id"));
        long iat = now(), exp = iat + lifetime;
        JSONObject claims = new JSONObject().put("iss", url + "/auth/v1").put("sub", u.getString("id")).put("aud", "authenticated")
                .put("exp", exp).put("iat", iat).put("email", u.getString("email")).put("role", "authenticated")
                .put("aal", s.getString("aal")).put("amr", s.getJSONArray("amr")).put("session_id", s.getString("id"));
        String signed = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "." + b64(claims.toString().getBytes(StandardCharsets.UTF_8));
        String access = signed + "." + b64(hmac("HmacSHA256", JWT_KEY, signed.getBytes(StandardCharsets.US_ASCII)));
        String rt = random(LOWER, 16);
        refresh.put(rt, new JSONObject().put("session_id", s.getString("id")).put("used", false));
        return new JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", lifetime)
                .put("expires_at", exp).put("refresh_token", rt).put("user", userJson(u));
    }

    /** The claims of a bearer token, checked on every call: signature, expiry, live session, user. */
    private static JSONObject caller(String token, boolean rpc) throws Exception {
        if (token == null || token.isEmpty()) throw rpc ? pg(401, "PGRST301", "Autenticazione richiesta.") : auth(401, "no_authorization", "This endpoint requires a Bearer token");
        JSONObject c = null;
        try {
            String[] p = token.split("\\.");
            if (p.length == 3 && MessageDigest.isEqual(Base64.getUrlDecoder().decode(p[2]),
                    hmac("HmacSHA256", JWT_KEY, (p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII))))
                c = new JSONObject(new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException ignored) {}
        if (c == null) throw rpc ? pg(401, "PGRST301", "JWT non valido.") : auth(403, "bad_jwt", "invalid JWT: unable to verify signature");
        if (c.getLong("exp") <= now()) throw rpc ? pg(401, "PGRST303", "JWT expired") : auth(403, "bad_jwt", "invalid JWT: token is expired");
        JSONObject s = sessions.get(c.getString("session_id"));
        if (s == null || !users.containsKey(s.getString("user_id")))
            throw rpc ? pg(401, "PGRST301", "Sessione revocata.") : auth(403, "session_not_found", "Session from session_id claim in JWT does not exist");
        return c;
    }

    private static JSONObject userJson(JSONObject u) throws Exception {
        JSONObject j = new JSONObject().put("id", u.getString("id")).put("aud", "authenticated").put("role", "authenticated")
                .put("email", u.getString("email")).put("app_metadata", new JSONObject().put("provider", "email"))
                .put("user_metadata", new JSONObject().put("nome", u.optString("nome")));
        if (u.has("invited_at")) j.put("invited_at", u.getString("invited_at"));
        if (u.has("secret")) j.put("factors", new JSONArray().put(new JSONObject().put("id", u.getString("factor_id"))
                .put("friendly_name", "Authenticator").put("factor_type", "totp").put("status", "verified")));
        return j;
    }

    private static JSONObject byEmail(String email) {
        for (JSONObject u : users.values()) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /**
     * Passwords are hashed with PBKDF2-HMAC-SHA256 at 10,000 rounds, with a fresh 16-byte salt
     * each time one is set. Supabase Auth stores bcrypt hashes instead, so the stored values
     * differ from real ones, though a password check gives the same yes or no.
     */
    private static String hash(String password, String salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10_000, 256);
        return Base64.getEncoder().encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }
    private static void setPassword(JSONObject u, String password) throws Exception {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        u.put("salt", Base64.getEncoder().encodeToString(salt));
        u.put("hash", hash(password, u.getString("salt")));
    }
    private static boolean passwordOk(JSONObject u, String password) throws Exception {
        return u != null && u.has("hash") && same(u.getString("hash"), hash(password, u.getString("salt")));
    }

    private static void mail(String email, String subject, String text) throws IOException {
        Files.createDirectories(MAILBOX);
        Files.write(MAILBOX.resolve(email.toLowerCase(Locale.ROOT) + ".txt"),
                ("A: " + email + "\nOggetto: " + subject + "\n\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    // ---- Auth ----

    private static JSONObject password(JSONObject in) throws Exception {
        JSONObject u = byEmail(in.optString("email"));
        if (!passwordOk(u, in.optString("password"))) throw auth(400, "invalid_credentials", "Invalid login credentials");
        return issue(newSession(u, "aal1", "password"));
    }

    /** A refresh token is good once, for a live session; the new access token keeps the session's aal. */
    private static JSONObject refreshGrant(JSONObject in) throws Exception {
        // Any second use of a refresh token is refused at once. Supabase Auth by default tolerates
        // reuse within a short configurable reuse interval, so a retried refresh that succeeds
        // there fails here with refresh_token_already_used.
        JSONObject r = refresh.get(in.optString("refresh_token"));
        if (r == null || !sessions.containsKey(r.getString("session_id"))) throw auth(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found");
        if (r.getBoolean("used")) throw auth(400, "refresh_token_already_used", "Invalid Refresh Token: Already Used");
        r.put("used", true);
        return issue(sessions.get(r.getString("session_id")));
    }

    private static JSONObject challenge(JSONObject c, String factor) throws Exception {
        if (!factor.equals(users.get(c.getString("sub")).optString("factor_id"))) throw auth(404, "mfa_factor_not_found", "Factor not found");
        String id = UUID.randomUUID().toString();
        long expires = now() + 300;
        challenges.put(id, new JSONObject().put("factor_id", factor).put("session_id", c.getString("session_id")).put("expires_at", expires));
        return new JSONObject().put("id", id).put("type", "totp").put("expires_at", expires);
    }

    private static JSONObject verifyFactor(JSONObject c, String factor, JSONObject in) throws Exception {
        JSONObject u = users.get(c.getString("sub")), ch = challenges.remove(in.optString("challenge_id"));
        if (ch == null || !factor.equals(ch.getString("factor_id")) || !c.getString("session_id").equals(ch.getString("session_id")))
            throw auth(404, "mfa_challenge_not_found", "Challenge not found");
        if (ch.getLong("expires_at") <= now()) throw auth(422, "mfa_challenge_expired", "MFA challenge has expired");
        boolean ok = false;
        for (long step = now() / 30 - 1; step <= now() / 30 + 1; step++) ok |= same(totp(u.getString("secret"), step), in.optString("code"));
        if (!ok) throw auth(422, "mfa_verification_failed", "Invalid TOTP code entered");
        JSONObject s = sessions.get(c.getString("session_id"));
        s.put("aal", "aal2").getJSONArray("amr").put(new JSONObject().put("method", "totp").put("timestamp", now()));
        return issue(s);
    }

    /** RFC 6238: HMAC-SHA1 of the 30-second step, dynamic truncation, six digits. */
    private static String totp(String base32, long step) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char ch : base32.replace("=", "").toUpperCase(Locale.ROOT).toCharArray()) {
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(ch);
            if ((bits += 5) >= 8) { key.write(buffer >>> (bits -= 8)); buffer &= (1 << bits) - 1; }
        }
        byte[] h = hmac("HmacSHA1", key.toByteArray(), ByteBuffer.allocate(8).putLong(step).array());
        int o = h[19] & 0xf, bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        return String.format(Locale.ROOT, "%06d", bin % 1_000_000);
    }

    /** Scope global (the default) ends every session of the user, local this one, others the rest. */
    private static Object logout(JSONObject c, String scope) throws Exception {
        if (!Set.of("global", "local", "others").contains(scope)) throw auth(400, "validation_failed", "Unsupported logout scope");
        String user = c.getString("sub"), session = c.getString("session_id");
        sessions.values().removeIf(s -> user.equals(s.optString("user_id"))
                && ("global".equals(scope) || session.equals(s.optString("id")) == "local".equals(scope)));
        refresh.values().removeIf(r -> !sessions.containsKey(r.optString("session_id")));
        challenges.values().removeIf(r -> !sessions.containsKey(r.optString("session_id")));
        return null;
    }

    /** Always 200, so that nobody learns which addresses exist; a known one gets a 6-digit code valid one hour. */
    private static JSONObject recover(JSONObject in) throws Exception {
        // No rate limit applies. Each request for a known address mails a new code and replaces
        // the previous code and mailbox file, whereas Supabase Auth limits how often recovery
        // mails can be sent.
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw auth(400, "validation_failed", "Unable to validate email address: invalid format");
        if (byEmail(email) != null) {
            String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000));
            codes.put(email, new JSONObject().put("code", code).put("expires_at", now() + 3600));
            mail(email, "Codice di recupero ALVIRO", "Il tuo codice di recupero è " + code + ". Scade tra un'ora.");
        }
        return new JSONObject();
    }

    /** The mailed code, once, for a recovery session (aal1) in which the password can be changed. */
    private static JSONObject verifyRecovery(JSONObject in) throws Exception {
        if (!"recovery".equals(in.optString("type"))) throw auth(400, "validation_failed", "Unsupported verification type");
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
        JSONObject code = codes.get(email), u = byEmail(email);
        if (code == null || u == null || code.getLong("expires_at") <= now() || !same(code.getString("code"), in.optString("token")))
            throw auth(403, "otp_expired", "Token has expired or is invalid");
        codes.remove(email);
        return issue(newSession(u, "aal1", "recovery"));
    }

    private static JSONObject changePassword(JSONObject c, JSONObject in) throws Exception {
        JSONObject u = users.get(c.getString("sub"));
        if (in.has("password")) {
            String pw = in.getString("password");
            if (pw.length() < 6) throw auth(422, "weak_password", "Password should be at least 6 characters.");
            if (passwordOk(u, pw)) throw auth(422, "same_password", "New password should be different from the old password.");
            setPassword(u, pw);
        }
        return userJson(u);
    }

    private static JSONObject invite(JSONObject in, String redirect) throws Exception {
        String email = in.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw auth(400, "validation_failed", "Unable to validate email address: invalid format");
        if (!redirect.startsWith("alviro://auth")) throw auth(400, "validation_failed", "redirect_to not allowed");
        JSONObject u = byEmail(email);
        if (u != null && u.optBoolean("confirmed")) throw auth(422, "email_exists", "A user with this email address has already been registered");
        if (u == null) users.put((u = new JSONObject().put("id", UUID.randomUUID().toString()).put("email", email)).getString("id"), u);
        u.put("invited_at", iso(now()));
        String token = random(LOWER, 40);
        invites.put(token, new JSONObject().put("user_id", u.getString("id")).put("redirect", redirect).put("expires_at", now() + 86_400));
        mail(email, "Invito ad ALVIRO", "Sei stato invitato ad ALVIRO. Apri il link per accettare l'invito:\n" + url
                + "/auth/v1/verify?token=" + token + "&type=invite&redirect_to=" + URLEncoder.encode(redirect, "UTF-8"));
        return userJson(u);
    }

    /** The invite link, once: confirms the user and sends the browser back to the app with a session (aal1). */
    private static Redirect acceptInvite(Map<String, String> q) throws Exception {
        JSONObject i = "invite".equals(q.get("type")) ? invites.remove(q.getOrDefault("token", "")) : null;
        if (i == null || i.getLong("expires_at") <= now())
            return new Redirect(q.getOrDefault("redirect_to", "alviro://auth/callback") + "#error=access_denied&error_code=otp_expired"
                    + "&error_description=Email+link+is+invalid+or+has+expired");
        JSONObject u = users.get(i.getString("user_id")).put("confirmed", true);
        JSONObject t = issue(newSession(u, "aal1", "invite"));
        return new Redirect(i.getString("redirect") + "#access_token=" + t.getString("access_token") + "&expires_at=" + t.getLong("expires_at")
                + "&expires_in=" + t.getLong("expires_in") + "&refresh_token=" + t.getString("refresh_token") + "&token_type=bearer&type=invite");
    }

    // ---- Conto Vendita RPC: the caller is the token's user, always with aal2 ----

    private static JSONObject rpc(String fn, JSONObject c, JSONObject p) throws Exception {
        if (!"aal2".equals(c.optString("aal"))) throw pg(403, "42501", "Verifica Authenticator (aal2) richiesta.");
        String me = c.getString("sub");
        switch (fn) {
            case "pt_cv_lotti_miei": return myLots(me);
            case "pt_cv_lotto": return lot(me, p);
            case "pt_cv_resi_miei": return myReturns(me);
            case "pt_cv_reso_qr_mio": return recoverQr(me, p);
            case "pt_cv_reso_avvia": return startReturn(me, p);
            case "pt_cv_reso_conferma": return confirm(me, p);
            default: throw pg(404, "PGRST202", "Could not find the function public." + fn + " in the schema cache");
        }
    }

    private static String uuid(JSONObject p, String name) throws Exception {
        String v = p.isNull(name) ? "" : p.optString(name);
        try { if (UUID.fromString(v).toString().equalsIgnoreCase(v)) return v.toLowerCase(Locale.ROOT); } catch (IllegalArgumentException ignored) {}
        throw pg(400, "22P02", "invalid input syntax for type uuid: \"" + v + "\"");
    }

    /** The lot when the caller is its consignor ("mandante") or consignee ("mandatario"). */
    private static JSONObject party(String me, String lotId) throws Exception {
        JSONObject l = lots.get(lotId);
        if (l == null || !(me.equals(l.getString("mandante")) || me.equals(l.getString("mandatario")))) throw pg(403, "42501", "Lotto non trovato o non autorizzato.");
        return l;
    }

    /** The return when the caller holds the given side of its lot. */
    private static JSONObject returnFor(String me, String id, String side) throws Exception {
        JSONObject r = returns.get(id);
        if (r == null || !me.equals(lots.get(r.getString("lotto_id")).getString(side))) throw pg(403, "42501", "Reso non trovato o non autorizzato.");
        return r;
    }

    private static JSONObject myLots(String me) throws Exception {
        JSONArray given = new JSONArray(), received = new JSONArray();
        for (JSONObject l : lots.values()) {
            boolean a = me.equals(l.getString("mandante"));
            if (!a && !me.equals(l.getString("mandatario"))) continue;
            JSONObject other = users.get(l.getString(a ? "mandatario" : "mandante"));
            (a ? given : received).put(new JSONObject().put("id", l.getString("id")).put("titolo", l.getString("titolo"))
                    .put("descrizione", l.optString("descrizione")).put("controparte", other == null ? "" : other.optString("nome"))
                    .put("oggetti", l.getJSONArray("oggetti").length()).put("stato", l.getString("stato")));
        }
        return new JSONObject().put("ceduti", given).put("ricevuti", received);
    }

    private static JSONObject lot(String me, JSONObject p) throws Exception {
        JSONObject l = party(me, uuid(p, "p_lotto_id"));
        JSONArray ids = l.getJSONArray("oggetti"), out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject o = items.get(ids.getString(i));
            out.put(new JSONObject().put("id", o.getString("id")).put("titolo", o.getString("titolo"))
                    .put("collezione", o.optString("collezione")).put("stato", o.getString("stato")));
        }
        return new JSONObject().put("lotto_id", l.getString("id")).put("titolo", l.getString("titolo")).put("oggetti", out);
    }

    private static JSONObject myReturns(String me) throws Exception {
        List<JSONObject> list = new ArrayList<>(returns.values());
        Collections.reverse(list);
        JSONArray out = new JSONArray();
        for (JSONObject r : list) {
            JSONObject l = lots.get(r.getString("lotto_id"));
            String role = me.equals(l.getString("mandante")) ? "a" : me.equals(l.getString("mandatario")) ? "b" : null;
            if (role == null) continue;
            JSONObject state = r.getJSONObject("oggetti");
            JSONArray objects = new JSONArray();
            for (Iterator<String> it = state.keys(); it.hasNext(); ) {
                JSONObject o = items.get(it.next());
                objects.put(new JSONObject().put("oggetto_id", o.getString("id")).put("titolo", o.getString("titolo"))
                        .put("collezione", o.optString("collezione")).put("confermato", state.getBoolean(o.getString("id"))));
            }
            out.put(new JSONObject().put("reso_id", r.getString("id")).put("lotto_id", l.getString("id")).put("ruolo", role)
                    .put("stato", r.getString("stato")).put("modo", r.getString("modo")).put("creato_il", r.getString("creato_il")).put("oggetti", objects));
        }
        return new JSONObject().put("resi", out);
    }

    private static void newQr(JSONObject r) throws Exception { r.put("qr", random(UPPER, 26)).put("qr_scade", now() + 86_400); }

    /** The consignee opens a return: the chosen objects leave sale at once; in person it gets a QR token. */
    private static JSONObject startReturn(String me, JSONObject p) throws Exception {
        String id = uuid(p, "p_reso_id");
        JSONObject l = party(me, uuid(p, "p_lotto_id"));
        if (!me.equals(l.getString("mandatario"))) throw pg(403, "42501", "Solo il mandatario del lotto può avviare una restituzione.");
        if (returns.containsKey(id)) throw pg(409, "23505", "Reso già registrato con questo identificativo.");
        String mode = p.optString("p_modo");
        if (!"persona".equals(mode) && !"posta".equals(mode)) throw pg(400, "P0001", "Modalità di restituzione non valida.");
        JSONArray chosen = p.optJSONArray("p_oggetti");
        if (chosen == null || chosen.length() == 0) throw pg(400, "P0001", "Seleziona almeno un oggetto.");
        JSONObject state = new JSONObject();
        for (int i = 0; i < chosen.length(); i++) {
            JSONObject o = items.get(chosen.optString(i));
            if (o == null || !l.getString("id").equals(o.getString("lotto_id")) || state.has(o.getString("id")))
                throw pg(400, "P0001", "Oggetto non appartenente al lotto o ripetuto.");
            if (!RETURNABLE.contains(o.getString("stato"))) throw pg(400, "P0001", "Oggetto non restituibile: " + o.getString("titolo") + " (" + o.getString("stato") + ").");
            state.put(o.getString("id"), false);
        }
        for (Iterator<String> it = state.keys(); it.hasNext(); ) items.get(it.next()).put("stato", "in_reso");
        JSONObject r = new JSONObject().put("id", id).put("lotto_id", l.getString("id")).put("modo", mode).put("stato", "avviato")
                .put("creato_il", iso(now())).put("oggetti", state).put("contenuto_cifrato", p.opt("p_contenuto_cifrato"));
        if ("persona".equals(mode)) newQr(r);
        returns.put(id, r);
        return new JSONObject().put("ok", true).put("reso_id", id).put("stato", "avviato")
                .put("qr_token", r.has("qr") ? r.getString("qr") : JSONObject.NULL)
                .put("qr_scade_il", r.has("qr") ? iso(r.getLong("qr_scade")) : JSONObject.NULL);
    }

    private static JSONObject recoverQr(String me, JSONObject p) throws Exception {
        JSONObject r = returnFor(me, uuid(p, "p_reso_id"), "mandatario");
        if (!"persona".equals(r.getString("modo"))) throw pg(400, "P0001", "Il reso per spedizione non ha un QR.");
        if (!"avviato".equals(r.getString("stato"))) throw pg(400, "P0001", "Reso già chiuso.");
        if (r.getLong("qr_scade") <= now()) newQr(r);
        return new JSONObject().put("reso_id", r.getString("id")).put("qr_token", r.getString("qr")).put("qr_scade_il", iso(r.getLong("qr_scade")));
    }

    /** The consignor confirms objects of the return (with its QR in person); the return closes when all are. */
    private static JSONObject confirm(String me, JSONObject p) throws Exception {
        JSONObject r = returnFor(me, uuid(p, "p_reso_id"), "mandante");
        if (!"avviato".equals(r.getString("stato"))) throw pg(400, "P0001", "Reso già chiuso.");
        if ("persona".equals(r.getString("modo"))
                && (p.isNull("p_qr_token") || !same(r.getString("qr"), p.optString("p_qr_token")) || r.getLong("qr_scade") <= now()))
            throw pg(400, "P0001", "QR non valido per questo reso.");
        JSONArray chosen = p.optJSONArray("p_oggetti");
        if (chosen == null || chosen.length() == 0) throw pg(400, "P0001", "Nessun oggetto indicato.");
        JSONObject state = r.getJSONObject("oggetti");
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < chosen.length(); i++) {
            String id = chosen.optString(i);
            if (!state.has(id) || state.getBoolean(id) || !ids.add(id)) throw pg(400, "P0001", "Oggetto non incluso nel reso o già confermato.");
        }
        boolean all = true;
        for (String id : ids) { state.put(id, true); items.get(id).put("stato", "restituito"); }
        for (Iterator<String> it = state.keys(); it.hasNext(); ) all &= state.getBoolean(it.next());
        if (all) r.put("stato", "chiuso").put("chiuso_il", iso(now()));
        return new JSONObject().put("confermati", ids.size()).put("stato", r.getString("stato"));
    }
}
