/*
 * Pairs the phone with a PC gateway on a private LAN through a QR code, then posts JSON to that
 * gateway over HTTPS that trusts only the PC key pinned by the QR. pairFromQr checks the QR, sends
 * the pin to /pair, verifies the owner identity signed by the PC, and stores both an owner binding
 * and a list of paired PCs in SecureStore. post checks the profile, the environment and the
 * endpoint, takes the newest usable pair from getPair and hands off to send. send runs the request
 * on a background thread and reports through Callback on the UI thread. The first successful
 * pairing fixes the owner binding, and every later pairing must match it.
 */
package it.alviro.vendite.dev;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GatewayClient {
    /**
     * Receives the parsed JSON on success or a message on failure; requests made through send
     * report here on the UI thread.
     */
    public interface Callback { void complete(JSONObject result, String error); }
    /**
     * SecureStore namespace; KEY holds the JSON array of paired PCs and IDENTITY holds the owner
     * binding object.
     */
    private static final String PREFS = "pt_pc_https_gateway_v2";
    private static final String KEY = "pairs";
    private static final String IDENTITY = "owner_identity";
    /**
     * The QR must advertise exactly this port, and every request URL is built with it.
     */
    private static final int PORT = 8767;
    /**
     * Byte cap on the UTF-8 request body for photo upload only; other endpoints use the smaller
     * limits in send.
     */
    private static final int MAX_PHOTO_REQUEST = 11186860;
    private GatewayClient() {}

    private static boolean validPrivateIpv4(String host) {
        if (host == null || !host.matches("[0-9.]{7,15}")) return false;
        // The -1 limit keeps trailing empty parts, so "10.0.0." yields four parts and the empty
        // last part is rejected.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            try { if (parts[i].isEmpty() || parts[i].length() > 3 || (parts[i].length() > 1 && parts[i].startsWith("0"))) return false; octets[i] = Integer.parseInt(parts[i]); if (octets[i] < 0 || octets[i] > 255) return false; } catch (NumberFormatException e) { return false; }
        }
        if (octets[0] == 10) return true;
        if (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31) return true;
        if (octets[0] == 192 && octets[1] == 168) return true;
        return octets[0] == 100 && octets[1] >= 64 && octets[1] <= 127;
    }
    /**
     * Lowercase only, so an uppercase hex digest or pin is rejected.
     */
    private static boolean isHex64(String s) { return s != null && s.matches("[0-9a-f]{64}"); }
    /**
     * Scans from the end, so the most recently appended entry wins. Returns the first entry with a
     * private host, hex spki and bearer, and an expires_at in seconds later than now. A missing
     * expires_at defaults to 0 and counts as expired. An empty or unparsable store gives null.
     */
    public static JSONObject getPair(Activity a) {
        try {
            JSONArray arr = new JSONArray(SecureStore.get(a, PREFS, KEY, "[]"));
            long now = System.currentTimeMillis() / 1000L;
            for (int i = arr.length() - 1; i >= 0; i--) {
                JSONObject p = arr.optJSONObject(i);
                if (p != null && validPrivateIpv4(p.optString("host")) && isHex64(p.optString("spki"))
                        && isHex64(p.optString("bearer")) && p.optLong("expires_at", 0) > now) return p;
            }
        } catch (Exception ignored) {}
        return null;
    }
    /**
     * Counts every stored entry, expired or malformed ones included; a read or parse failure gives
     * 0.
     */
    public static int countPairedPc(Activity a) {
        try { return new JSONArray(SecureStore.get(a, PREFS, KEY, "[]")).length(); }
        catch (Exception ignored) { return 0; }
    }
    /**
     * An empty stored string means no binding yet; malformed JSON also gives null.
     */
    public static JSONObject getOwnerBinding(Activity a) {
        try {
            String raw = SecureStore.get(a, PREFS, IDENTITY, "");
            return raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception e) { return null; }
    }
    public static boolean isConfigured(Activity a) { return getPair(a) != null && getOwnerBinding(a) != null; }
    /**
     * The length is checked before trimming. Besides the fixed scheme, host "pair" and path "/v1",
     * the QR must carry exactly four query parameters (host, port, pin, spki), with port equal to
     * PORT.
     */
    public static boolean isValidPairingQr(String q) {
        if (q == null || q.length() < 120 || q.length() > 700) return false;
        try {
            Uri u = Uri.parse(q.trim());
            return "alviro".equals(u.getScheme()) && "pair".equals(u.getHost()) && "/v1".equals(u.getPath())
                    && String.valueOf(PORT).equals(u.getQueryParameter("port")) && u.getQueryParameterNames().size() == 4
                    && u.getQueryParameterNames().contains("host") && u.getQueryParameterNames().contains("port")
                    && u.getQueryParameterNames().contains("pin") && u.getQueryParameterNames().contains("spki")
                    && validPrivateIpv4(u.getQueryParameter("host")) && isHex64(u.getQueryParameter("pin")) && isHex64(u.getQueryParameter("spki"));
        } catch (Exception e) { return false; }
    }
    /**
     * Every getString and getLong throws if the field is missing, which the caller turns into its
     * generic failure. The owner id must be the SHA-256 hex of the DER public key, and the
     * signature covers the spki taken from the QR, so the identity is bound to that PC
     * certificate.
     */
    private static JSONObject verifiedAccount(JSONObject r, String spki) throws Exception {
        String id = r.getString("owner_user_id");
        String db = r.getString("database_id");
        String pub = r.getString("owner_public_key");
        String sig = r.getString("identity_signature");
        String device = r.getString("device_id");
        long expires = r.getLong("expires_at");
        long now = System.currentTimeMillis() / 1000L;
        if (!isHex64(id) || !db.matches("[a-z0-9]{20,32}") || !device.matches("[0-9a-fA-F\\-]{36}")
                || !isHex64(spki) || expires <= now) throw new SecurityException("Identità del titolare non valida");
        byte[] der = Base64.decode(pub, Base64.DEFAULT);
        byte[] actual = MessageDigest.getInstance("SHA-256").digest(der);
        StringBuilder actualHex = new StringBuilder();
        // The mask stops sign extension: byte -1 becomes 255 and prints as "ff".
        for (byte b : actual) actualHex.append(String.format(Locale.ROOT, "%02x", b & 255));
        if (!id.equals(actualHex.toString())) throw new SecurityException("ID titolare non corrisponde alla chiave");
        byte[] signature = Base64.decode(sig, Base64.DEFAULT);
        // Fields are joined with newlines after a fixed prefix and encoded as ASCII. For example
        // id, db, spki, device and expires 1700000000 give six lines, the last being "1700000000".
        String message = "alviro-owner-v1\n" + id + "\n" + db + "\n" + spki + "\n" + device + "\n" + expires;
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        // The key is decoded as X.509 SubjectPublicKeyInfo; a key that is not EC throws here.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der)));
        verifier.update(message.getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(signature)) throw new SecurityException("Firma identità titolare non verificata");
        // public_key_sha256 repeats the id, which at this point equals the key digest.
        return new JSONObject().put("owner_user_id", id).put("database_id", db)
                .put("public_key_sha256", id);
    }
    /**
     * Only the owner profile may pair. The /pair request is sent with a null bearer, so neither
     * authorization header is added.
     */
    public static void pairFromQr(Activity a, String data, Callback cb) {
        if (!AppProfile.isOwner()) { cb.complete(null, "Associazione gateway consentita solo all'Owner."); return; }
        if (!isValidPairingQr(data)) { cb.complete(null, "QR Owner non riconosciuto o scaduto."); return; }
        Uri u = Uri.parse(data.trim());
        String host = u.getQueryParameter("host"); String spki = u.getQueryParameter("spki"); String pin = u.getQueryParameter("pin");
        JSONObject body = new JSONObject();
        try { body.put("pin", pin); body.put("device_label", "ALVIRO Android titolare"); } catch (Exception e) { cb.complete(null, "Richiesta non valida"); return; }
        send(a, host, spki, null, "/pair", body, (r, err) -> {
            if (err != null || r == null) { cb.complete(null, err != null ? err : "Associazione non riuscita"); return; }
            String bearer = r.optString("bearer", "");
            // The reply must say paired, use the catalog_ai_only scope and carry a 64-hex bearer;
            // anything else is not stored.
            if (!r.optBoolean("paired") || !"catalog_ai_only".equals(r.optString("scope")) || !isHex64(bearer)) { cb.complete(null, "Risposta di associazione non verificabile"); return; }
            try {
                JSONObject owner = verifiedAccount(r, spki);
                JSONObject current = getOwnerBinding(a);
                // Once a binding exists, a PC reporting a different owner id, database or key
                // digest is refused.
                if (current != null && (!current.optString("owner_user_id").equals(owner.getString("owner_user_id"))
                        || !current.optString("database_id").equals(owner.getString("database_id"))
                        || !current.optString("public_key_sha256").equals(owner.getString("public_key_sha256")))) {
                    cb.complete(null, "ASSOCIAZIONE NEGATA: questo PC appartiene a un altro ID utente ALVIRO o a un database diverso."); return;
                }
                // Drops null entries and any entry with the same device_id or the same host and
                // spki, so re-pairing a PC replaces its entry instead of adding one.
                JSONArray old = new JSONArray(SecureStore.get(a, PREFS, KEY, "[]")); JSONArray fresh = new JSONArray();
                String device = r.getString("device_id");
                for (int i = 0; i < old.length(); i++) {
                    JSONObject p = old.optJSONObject(i); if (p == null || p.optString("device_id").equals(device) || (p.optString("host").equals(host) && p.optString("spki").equals(spki))) continue; fresh.put(p);
                }
                // Counted after that removal, so re-pairing a known PC still works when eight are
                // stored, but a ninth new PC is refused.
                if (fresh.length() >= 8) throw new SecurityException("Massimo otto PC dello stesso titolare");
                fresh.put(new JSONObject().put("host", host).put("spki", spki).put("bearer", bearer).put("device_id", device)
                        .put("owner_user_id", owner.getString("owner_user_id")).put("database_id", owner.getString("database_id"))
                        .put("expires_at", r.optLong("expires_at")));
                // The identity is written only on the first pairing and before the list; if either
                // write fails, an error is reported.
                if (current == null && !SecureStore.put(a, PREFS, IDENTITY, owner.toString())) throw new IllegalStateException("ID utente non memorizzato");
                if (!SecureStore.put(a, PREFS, KEY, fresh.toString())) throw new IllegalStateException("Elenco PC non memorizzato");
                cb.complete(new JSONObject().put("paired", true).put("device_id", device)
                        .put("owner_user_id", owner.getString("owner_user_id"))
                        .put("database_id", owner.getString("database_id"))
                        .put("pc_count", fresh.length()).put("expires_at", r.optLong("expires_at")), null);
            } catch (SecurityException se) { cb.complete(null, se.getMessage()); }
            catch (Exception e) { cb.complete(null, "Identità Owner o firma PC non verificata; associazione NON salvata."); }
        });
    }
    /**
     * endpoint must not be null, since startsWith is called on it. The first gate refuses
     * non-owners, allows endpoints outside its named set only in the test environment, and refuses
     * preflight, commit and OCR in test. The second gate is an allow-list. Example:
     * "/ai/cloud/review" passes only in test, while "/foo" passes the first gate in test and is
     * refused by the second.
     */
    public static void post(Activity a, String endpoint, JSONObject body, Callback cb) {
        boolean authContext = "/auth/context".equals(endpoint);
        boolean personalAuthContext = "/auth/personal/context".equals(endpoint);
        boolean saleFeedback = "/feedback/submit".equals(endpoint);
        boolean salePreflight = "/sale/preflight".equals(endpoint);
        boolean saleCommit = "/sale/commit".equals(endpoint);
        boolean agendaEndpoint = endpoint.startsWith("/agenda/");
        boolean saleLicenseDeliver = endpoint.startsWith("/sale/license/");
        boolean ocrEndpoint = endpoint.startsWith("/edition/ocr/");
        boolean catalogEndpoint = "/catalog/search".equals(endpoint) || "/catalog/photos/upload".equals(endpoint)
                || "/catalog/market/visual".equals(endpoint);
        boolean salePush = salePreflight || saleCommit || ocrEndpoint;
        if (!AppProfile.isOwner() || (!authContext && !personalAuthContext && !saleFeedback && !salePush && !agendaEndpoint && !saleLicenseDeliver
                && !catalogEndpoint && !AppProfile.isTest(a))
                || (salePush && AppProfile.isTest(a))) {
            cb.complete(null, "Gateway non autorizzato per profilo o ambiente."); return;
        }
        if (!authContext && !personalAuthContext && !saleFeedback && !salePush && !agendaEndpoint && !saleLicenseDeliver && !"/catalog/search".equals(endpoint)
                && !"/catalog/price".equals(endpoint) && !"/catalog/photos/upload".equals(endpoint)
                && !"/catalog/market/visual".equals(endpoint)
                && !"/ai/cloud/review".equals(endpoint) && !"/ai/cloud/budget".equals(endpoint)) { cb.complete(null, "Endpoint HTTPS non autorizzato"); return; }
        // Uses the newest valid pair, and also requires a stored owner binding.
        JSONObject p = getPair(a); if (p == null || getOwnerBinding(a) == null) { cb.complete(null, "Associa prima il PC tramite QR HTTPS"); return; }
        send(a, p.optString("host"), p.optString("spki"), p.optString("bearer"), endpoint, body, cb);
    }
    private static void send(Activity a, String host, String spki, String bearer, String endpoint, JSONObject body, Callback cb) {
        send(a, host, spki, bearer, endpoint, body, null, cb);
    }
    /**
     * Host, spki and bearer are checked again because pairFromQr passes values straight from the
     * QR; a null bearer means an unauthenticated pairing call.
     */
    private static void send(Activity a, String host, String spki, String bearer, String endpoint, JSONObject body, String preResolvedPersonalToken, Callback cb) {
        if (!validPrivateIpv4(host) || !isHex64(spki) || (bearer != null && !isHex64(bearer))) { cb.complete(null, "Connessione locale non valida"); return; }
        new Thread(() -> {
            HttpsURLConnection con = null; String err = null; JSONObject out = null;
            String personalToken = preResolvedPersonalToken;
            try {
                // The personal token is fetched only for paired calls. On AuthException the
                // session is verified and the fetch tried once more; if that fails too, the
                // request goes out without the personal header.
                if (bearer != null && personalToken == null) {
                    try { personalToken = SupabaseIdentity.currentAccessTokenForGateway(a); }
                    catch (SupabaseIdentity.AuthException expired) {
                        try { SupabaseIdentity.verifySession(a);
                            personalToken = SupabaseIdentity.currentAccessTokenForGateway(a);
                        } catch (SupabaseIdentity.AuthException unavailable) { personalToken = null; }
                    }
                }
                // A new TLS context is built for each request, with a trust manager that replaces
                // CA checks by the pin.
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, new TrustManager[]{new X509TrustManager(){
                    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException("Client certificate not accepted"); }
                    // Trust rests on the spki pin, not on a CA chain: the leaf certificate must be
                    // within its validity dates, and the SHA-256 of its encoded public key must
                    // equal the 64-hex spki from the QR code.
                    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        if (chain == null || chain.length == 0) throw new CertificateException("Missing TLS certificate");
                        chain[0].checkValidity();
                        try {
                            byte[] current = MessageDigest.getInstance("SHA-256").digest(chain[0].getPublicKey().getEncoded());
                            byte[] expected = new byte[32];
                            // The spki was checked as 64 lowercase hex characters before the thread
                            // started, so each two-character substring is in range and parses to
                            // one byte.
                            for (int i = 0; i < 32; i++) expected[i] = (byte) Integer.parseInt(spki.substring(i * 2, i * 2 + 2), 16);
                            // Compares the digests in constant time; a mismatch aborts the
                            // handshake and ends in the generic connection error.
                            if (!MessageDigest.isEqual(expected, current)) throw new CertificateException("Certificato PC diverso dal QR");
                        } catch (NoSuchAlgorithmException e) { throw new CertificateException("SHA256 unavailable"); }
                    }
                    @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                }}, new SecureRandom());
                // endpoint is appended as is, so it must begin with "/".
                con = (HttpsURLConnection) new URL("https://" + host + ":" + PORT + endpoint).openConnection();
                // Connection timeout is 7 s; the read timeout is 115 s for catalog search, 45 s
                // for cloud review and 15 s otherwise.
                con.setSSLSocketFactory(ssl.getSocketFactory()); con.setConnectTimeout(7000); con.setReadTimeout("/catalog/search".equals(endpoint) ? 115000 : ("/ai/cloud/review".equals(endpoint) ? 45000 : 15000)); con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/json; charset=utf-8"); con.setRequestProperty("Accept", "application/json");
                    if (bearer != null) con.setRequestProperty("Authorization", "Bearer " + bearer);
                    // The personal session token is only sent together with a paired gateway bearer.
                    if (personalToken != null && bearer != null) con.setRequestProperty("X-ALVIRO-Personal-Authorization", "Bearer " + personalToken);
                con.setDoOutput(true); byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
                // The limit applies to the UTF-8 bytes before anything is written:
                // MAX_PHOTO_REQUEST for photo upload, 252 KiB (258048 bytes) for agenda import,
                // 16 KiB for a report (Feedback allows 4000 characters, up to 3 bytes each) and
                // 4096 bytes for everything else.
                int limit = "/catalog/photos/upload".equals(endpoint) ? MAX_PHOTO_REQUEST : ("/agenda/import".equals(endpoint) ? 252 * 1024 : ("/feedback/submit".equals(endpoint) ? 16 * 1024 : 4096));
                // Checked before any byte is written, so an oversized body is never sent.
                if (raw.length > limit) throw new IllegalArgumentException("Richiesta troppo grande");
                try (OutputStream os = con.getOutputStream()) { os.write(raw); }
                int code = con.getResponseCode();
                // Status 400 and above is read from the error stream, so error bodies are parsed
                // too.
                try (InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream()) {
                    if (is == null) throw new IllegalStateException("Risposta del PC assente");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buf = new byte[4096]; int count;
                    while ((count = is.read(buf)) != -1) {
                        // Checked before each write, so at most 196608 bytes are buffered.
                        if (bytes.size() + count > 192 * 1024) throw new IllegalArgumentException("Risposta PC troppo grande");
                        bytes.write(buf, 0, count);
                    }
                    // Both success and error bodies must be JSON objects; anything else throws and
                    // becomes the generic error.
                    out = new JSONObject(bytes.toString("UTF-8"));
                }
                // Any code but 200 is an error. Example: 403 with {"error":"x"} gives "x (HTTP
                // 403)" and a null result.
                if (code != 200) { err = out.optString("error", "HTTP " + code) + " (HTTP " + code + ")"; out = null; }
            } catch (Exception e) { err = "Connessione HTTPS non riuscita: " + e.getClass().getSimpleName(); }
            finally { if (con != null) con.disconnect(); }
            // Copied into final locals so the UI-thread lambda can capture them.
            final JSONObject finalResult = out; final String finalError = err;
            a.runOnUiThread(() -> cb.complete(finalResult, finalError));
        }, "pt-secure-lan-catalog").start();
    }
}
