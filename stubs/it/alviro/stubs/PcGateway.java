/*
 * Runs an HTTPS JSON service whose state lives in one instance: command() creates it on first use,
 * stores its control function in the system properties under the class name, and hands qr,
 * approve, other and owner to control(). Each request passes handle(), which caps the body at 12
 * MiB, requires POST, and under the instance lock sends /pair to pair() and every other path
 * through the bearer check to route(). Refusal codes, JSON and argument errors, and
 * SecurityException map to their HTTP statuses in one place. Editing an edition takes prepare()
 * then commit(), linked by a one-use preview token valid 600 seconds and the row version.
 */
package it.alviro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Owner's PC program (the HTTPS gateway that GatewayClient pairs with and posts
 * to): HTTPS on 10.87.67.1:8767 with the certificate target/stubs/gateway.p12, an EC identity key
 * made at start (owner id = SHA-256 of its public key), a fresh pairing QR with a one-time pin,
 * a bearer per paired phone, devices approved as OWNER only by the owner at the PC (approveDevices()),
 * and the agenda, the sale preflight, the existing-edition OCR and the reports in memory, seeded
 * from stubs/gateway-seed.json. The sales licence always refuses. /catalog/ and /ai/ calls go to
 * Catalog. One server per JVM: Robolectric loads this class once per sandbox, so the running
 * server is kept in the system properties and every copy talks to it.
 */
public final class PcGateway {
    public static final String HOST = "10.87.67.1";
    public static final int PORT = 8767;
    private static final String REGISTRY = PcGateway.class.getName();
    private static final Set<String> KINDS = Set.of("comics", "books", "music", "movies", "games");
    private static final Set<String> NATIVE = Set.of("gerenza.responsible_director", "gerenza.printer", "gerenza.tribunal_registration");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Starts the gateway once per JVM (idempotent), prints a fresh pairing QR and returns it. */
    public static String start() { return command("qr"); }
    /** A fresh pairing QR (new pin, valid five minutes; the previous pin stops working), printed. */
    public static String pairingQr() { return command("qr"); }
    /** The owner presses "Approva come OWNER" on the PC: every paired device waiting is approved. */
    public static int approveDevices() { return Integer.parseInt(command("approve")); }
    /** The PC program set up again, for another owner (new identity key and database) or for the seed's owner; no devices. */
    public static void reinstall(boolean anotherOwner) { command(anotherOwner ? "other" : "owner"); }

    @SuppressWarnings("unchecked")
    private static String command(String name) {
        Properties props = System.getProperties();
        Function<String, String> gateway;
        synchronized (props) {
            gateway = (Function<String, String>) props.get(REGISTRY);
            if (gateway == null) {
                try { gateway = new PcGateway().listen(); }
                catch (Exception e) { throw new IllegalStateException("PC gateway stand-in not started (run inside stubs/netns-run): " + e, e); }
                props.put(REGISTRY, gateway);
            }
        }
        return gateway.apply(name);
    }

    private static final class Device { String id; long expires; boolean approved; }
    private static final class Refusal extends RuntimeException {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }

    private final JSONObject seed;
    private final long licenseExpires;
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, JSONObject> items = new HashMap<>(), reports = new HashMap<>(), previews = new HashMap<>();
    private final List<JSONObject> events = new ArrayList<>();
    private String spki, pin = "", ownerId, databaseId, dbGuid;
    private long pinExpires;
    private int pinFailures;
    private KeyPair identity, seedIdentity;

    private PcGateway() throws Exception {
        seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs", "gateway-seed.json")), StandardCharsets.UTF_8));
        licenseExpires = now() + seed.getLong("license_expires_in_hours") * 3600L;
        dbGuid = seed.getString("db_guid");
        databaseId = seed.getString("database_id");
        JSONArray rows = seed.getJSONArray("items");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject item = new JSONObject(rows.getJSONObject(i).toString());
            if (!item.has("fields")) item.put("fields", new JSONObject());
            items.put(item.getString("kind") + "/" + dbGuid + "/" + item.getInt("local_id"), item);
        }
        rows = seed.getJSONArray("events");
        for (int i = 0; i < rows.length(); i++) events.add(new JSONObject(rows.getJSONObject(i).toString()).put("id", UUID.randomUUID().toString()));
        identity = seedIdentity = newKey();
        ownerId = hex(sha256(identity.getPublic().getEncoded()));
    }

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private Function<String, String> listen() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        File folder = new File(System.getProperty("javax.net.ssl.trustStore", "target/stubs/trust.p12")).getParentFile();
        try (InputStream in = new FileInputStream(new File(folder, "gateway.p12"))) { store.load(in, password); }
        spki = hex(sha256(store.getCertificate("gateway").getPublicKey().getEncoded()));
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "pc-gateway"); t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
        return this::control;
    }

    private synchronized String control(String name) {
        try {
            switch (name) {
                case "qr":
                    pin = hex(random(32)); pinExpires = now() + 300; pinFailures = 0;
                    String qr = "alviro://pair/v1?host=" + HOST + "&port=" + PORT + "&pin=" + pin + "&spki=" + spki;
                    System.out.println("PC gateway " + HOST + ":" + PORT + " · owner " + ownerId.substring(0, 12)
                            + "… · QR di associazione (valido 5 minuti):\n" + qr);
                    return qr;
                case "approve":
                    int count = 0;
                    for (Device d : devices.values()) if (!d.approved) { d.approved = true; count++; }
                    return String.valueOf(count);
                case "other": case "owner":
                    identity = "owner".equals(name) ? seedIdentity : newKey();
                    ownerId = hex(sha256(identity.getPublic().getEncoded()));
                    databaseId = "owner".equals(name) ? seed.getString("database_id") : hex(random(12));
                    devices.clear(); pin = "";
                    return ownerId;
                default: throw new IllegalArgumentException(name);
            }
        } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private void handle(HttpExchange exchange) {
        int code = 200;
        JSONObject out;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readNBytes(12 * 1024 * 1024 + 1);
            if (raw.length > 12 * 1024 * 1024) throw new Refusal(413, "Richiesta troppo grande");
            if (!"POST".equals(exchange.getRequestMethod())) throw new Refusal(405, "Solo POST");
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                out = "/pair".equals(path) ? pair(body) : route(path, body, device(exchange.getRequestHeaders().getFirst("Authorization")),
                        exchange.getRequestHeaders().getFirst("X-ALVIRO-Personal-Authorization"));
            }
        } catch (Refusal r) { code = r.code; out = error(r.getMessage()); }
        catch (org.json.JSONException | IllegalArgumentException e) { code = 400; out = error("Richiesta non valida: " + e.getMessage()); }
        catch (SecurityException e) { code = 403; out = error(e.getMessage()); }
        catch (Exception e) { code = 500; out = error("Errore interno del PC: " + e); }
        try (OutputStream os = exchange.getResponseBody()) {
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            os.write(bytes);
        } catch (Exception ignored) {}
    }

    private static JSONObject error(String message) {
        try { return new JSONObject().put("error", message); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private Device device(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new Refusal(401, "Autorizzazione mancante: associa il telefono con il QR");
        Device d = devices.get(authorization.substring(7));
        if (d == null || d.expires <= now()) throw new Refusal(401, "Associazione sconosciuta o scaduta: ripeti il QR");
        return d;
    }

    private JSONObject pair(JSONObject body) throws Exception {
        String given = body.optString("pin");
        if (pin.isEmpty() || pinExpires <= now()) throw new Refusal(410, "QR scaduto: genera un nuovo QR sul PC");
        if (!MessageDigest.isEqual(pin.getBytes(StandardCharsets.US_ASCII), given.getBytes(StandardCharsets.US_ASCII))) {
            // Five wrong pins void the QR, as the PC does.
            if (++pinFailures >= 5) pin = "";
            throw new Refusal(403, "PIN di associazione errato");
        }
        pin = "";
        Device d = new Device();
        d.id = UUID.randomUUID().toString(); d.expires = now() + 30L * 86400L;
        String bearer = hex(random(32));
        devices.put(bearer, d);
        String message = "alviro-owner-v1\n" + ownerId + "\n" + databaseId + "\n" + spki + "\n" + d.id + "\n" + d.expires;
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(identity.getPrivate());
        signer.update(message.getBytes(StandardCharsets.US_ASCII));
        return new JSONObject().put("paired", true).put("scope", "catalog_ai_only").put("bearer", bearer)
                .put("device_id", d.id).put("expires_at", d.expires).put("owner_user_id", ownerId).put("database_id", databaseId)
                .put("owner_public_key", Base64.getEncoder().encodeToString(identity.getPublic().getEncoded()))
                .put("identity_signature", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private JSONObject route(String path, JSONObject body, Device d, String personal) throws Exception {
        if (path.startsWith("/catalog/") || path.startsWith("/ai/")) {
            JSONObject answer = Catalog.answer(path, body);
            if (answer == null) throw new Refusal(404, "Servizio catalogo non disponibile: " + path);
            return answer;
        }
        switch (path) {
            case "/auth/context": return authContext(body, d);
            case "/auth/personal/context": return personalContext(personal);
            case "/feedback/submit": return feedback(body);
            default: break;
        }
        // Everything else needs the owner's approval at the PC: the QR alone grants catalogue only.
        if (!d.approved) throw new Refusal(403, "Dispositivo non ancora approvato come OWNER sul PC");
        switch (path) {
            case "/sale/license/status": return license();
            case "/sale/license/request":
                if (!license().getBoolean("renewal_window_open")) throw new Refusal(409, "Finestra di rinnovo chiusa");
                throw new Refusal(403, "Rinnovo rifiutato: il server licenze non rilascia l'autorizzazione vendite");
            case "/sale/commit":
                operative(body);
                throw new Refusal(403, "Vendite bloccate: licenza vendite non attiva. Nessuna giacenza modificata");
            case "/sale/preflight": return preflight(body);
            case "/agenda/list": return agendaList(body);
            case "/agenda/add": return agendaAdd(body.getJSONObject("event"));
            case "/agenda/import": return agendaImport(body);
            case "/edition/ocr/lookup": return lookup(body);
            case "/edition/ocr/prepare": return prepare(body);
            case "/edition/ocr/commit": return commit(body);
            default: throw new Refusal(404, "Endpoint sconosciuto: " + path);
        }
    }

    private JSONObject authContext(JSONObject body, Device d) throws Exception {
        String env = body.optString("environment");
        if (!"test".equals(env) && !"operativa".equals(env)) throw new IllegalArgumentException("ambiente sconosciuto");
        JSONArray capabilities = new JSONArray().put("catalog").put("feedback");
        if (d.approved) capabilities.put("agenda").put("sale_preflight").put("edition_ocr");
        return new JSONObject().put("server_authorized", d.approved).put("role", d.approved ? "OWNER" : "PENDING")
                .put("environment", env).put("device_id", d.id).put("owner_user_id", ownerId).put("database_id", databaseId)
                .put("production_writes", false).put("sales_license", "refused").put("capabilities", capabilities);
    }

    private JSONObject personalContext(String header) throws Exception {
        if (header == null || !header.startsWith("Bearer ")) throw new Refusal(403, "Accesso personale assente: completa Authenticator");
        JSONObject u;
        try { u = Supabase.userOf(header.substring(7)); }
        catch (IllegalStateException e) { throw new Refusal(503, "Servizio account non raggiungibile dal PC"); }
        if (u == null) throw new Refusal(403, "Accesso personale non valido o scaduto");
        if (!"aal2".equals(u.optString("aal"))) throw new Refusal(403, "Accesso personale senza Authenticator (aal2)");
        return new JSONObject().put("identity_verified", true).put("aal", "aal2").put("user_id", u.optString("id"))
                .put("email", u.optString("email")).put("owner_user_id", ownerId).put("database_id", databaseId);
    }

    private JSONObject feedback(JSONObject body) throws Exception {
        String id = body.getString("p_id");
        if (!UUID.fromString(id).toString().equals(id)) throw new IllegalArgumentException("p_id non canonico");
        if (!Set.of("malfunzionamento", "miglioramento", "funzionalita").contains(body.optString("p_tipo")))
            throw new IllegalArgumentException("tipo sconosciuto");
        String text = body.optString("p_testo").trim();
        if (text.isEmpty() || text.length() > 4000) throw new IllegalArgumentException("testo vuoto o oltre 4000 caratteri");
        boolean duplicate = reports.containsKey(id);
        if (!duplicate) reports.put(id, new JSONObject(body.toString()).put("received_at", now()));
        return new JSONObject().put("accepted", true).put("report_id", id).put("duplicate", duplicate).put("reports", reports.size());
    }

    private JSONObject license() throws Exception {
        long opens = licenseExpires - 72 * 3600L, closes = licenseExpires + 24 * 3600L;
        return new JSONObject().put("enabled", false).put("state", "refused").put("expires_at", licenseExpires)
                .put("window_opens_at", opens).put("window_closes_at", closes)
                .put("renewal_window_open", now() >= opens && now() <= closes).put("pending_request", false);
    }

    private static void operative(JSONObject body) {
        if (!"operativa".equals(body.optString("environment"))) throw new IllegalArgumentException("serve l'ambiente operativa");
    }

    private JSONObject item(JSONObject ref) throws Exception {
        String kind = ref.getString("kind");
        if (!KINDS.contains(kind)) throw new IllegalArgumentException("collezione sconosciuta");
        return items.get(kind + "/" + UUID.fromString(ref.getString("db_guid")) + "/" + ref.getInt("local_id"));
    }

    private JSONObject preflight(JSONObject body) throws Exception {
        operative(body);
        JSONArray asked = body.getJSONArray("items"), answer = new JSONArray();
        if (asked.length() < 1 || asked.length() > 15) throw new IllegalArgumentException("da 1 a 15 schede");
        boolean all = true;
        for (int i = 0; i < asked.length(); i++) {
            JSONObject ref = asked.getJSONObject(i), item = item(ref);
            JSONObject row = new JSONObject().put("kind", ref.getString("kind")).put("db_guid", ref.getString("db_guid")).put("local_id", ref.getInt("local_id"));
            String reason = item == null ? "NOT_FOUND" : !item.optBoolean("for_sale") ? "NOT_FOR_SALE"
                    : item.optInt("quantity") != 1 ? "QUANTITY_NOT_SINGLE" : item.optInt("pending_sales") > 0 ? "PENDING_SALE_CONFLICT" : "";
            if (item != null) row.put("title", item.getString("title")).put("quantity", item.optInt("quantity"))
                    .put("expected_version", item.getLong("version")).put("conflicting_unapplied_sales", item.optInt("pending_sales"));
            row.put("available", reason.isEmpty());
            if (!reason.isEmpty()) { row.put("reason", reason); all = false; }
            answer.put(row);
        }
        return new JSONObject().put("all_available", all).put("items", answer).put("reserved", false);
    }

    private JSONObject agendaList(JSONObject body) throws Exception {
        String kind = body.optString("collection", "all");
        if (!"all".equals(kind) && !KINDS.contains(kind)) throw new IllegalArgumentException("collezione sconosciuta");
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject e : events) {
            String c = e.optString("collection");
            if ("all".equals(kind) || "all".equals(c) || kind.equals(c)) shown.add(e);
        }
        // Dated events first, in time order; those still to be dated last.
        shown.sort((a, b) -> (a.optString("starts_at").isEmpty() ? "~" : a.optString("starts_at"))
                .compareTo(b.optString("starts_at").isEmpty() ? "~" : b.optString("starts_at")));
        return new JSONObject().put("collection", kind).put("events", new JSONArray(shown));
    }

    private JSONObject agendaAdd(JSONObject event) throws Exception {
        String title = event.optString("title").trim(), when = event.optString("starts_at").trim(), kind = event.optString("collection");
        if (title.isEmpty() || title.length() > 120) throw new IllegalArgumentException("nome dell'evento mancante o troppo lungo");
        try { LocalDateTime.parse(when, DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm")); }
        catch (Exception e) { throw new IllegalArgumentException("data/ora non valida, usa AAAA-MM-GGTHH:MM"); }
        if (!"all".equals(kind) && !KINDS.contains(kind)) throw new IllegalArgumentException("scegli una collezione");
        JSONObject stored = new JSONObject().put("id", UUID.randomUUID().toString()).put("title", title).put("starts_at", when)
                .put("location", event.optString("location").trim()).put("collection", kind).put("status", "confirmed").put("source", "android");
        events.add(stored);
        return new JSONObject().put("added", true).put("event", stored);
    }

    private JSONObject agendaImport(JSONObject body) throws Exception {
        String kind = body.optString("collection", "all");
        if (!"all".equals(kind) && !KINDS.contains(kind)) throw new IllegalArgumentException("collezione sconosciuta");
        // Unfolds continuation lines (RFC 5545), then reads each VEVENT's SUMMARY, DTSTART, LOCATION, UID.
        String[] lines = body.getString("ics").replace("\r\n", "\n").replaceAll("\n[ \t]", "").split("\n");
        Set<String> known = new HashSet<>();
        for (JSONObject e : events) known.add(e.optString("uid"));
        int imported = 0, skipped = 0, found = 0;
        Map<String, String> ev = null;
        for (String line : lines) {
            if (line.equals("BEGIN:VEVENT")) { ev = new HashMap<>(); continue; }
            if (ev == null) continue;
            if (line.equals("END:VEVENT")) {
                found++;
                String uid = ev.getOrDefault("UID", UUID.randomUUID().toString()), summary = ev.getOrDefault("SUMMARY", "").trim();
                String when = icsTime(ev.get("DTSTART"));
                if (summary.isEmpty() || when == null || known.contains(uid)) skipped++;
                else {
                    known.add(uid); imported++;
                    events.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("uid", uid).put("title", summary)
                            .put("starts_at", when).put("location", ev.getOrDefault("LOCATION", "")).put("collection", kind)
                            .put("status", "confirmed").put("source", "ics"));
                }
                ev = null; continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) ev.put(line.substring(0, colon).split(";")[0].toUpperCase(),
                    line.substring(colon + 1).replace("\\n", " ").replace("\\,", ",").replace("\\;", ";"));
        }
        if (found == 0) throw new IllegalArgumentException("nessun evento nel calendario");
        return new JSONObject().put("imported", imported).put("skipped", skipped);
    }

    /** DTSTART as local Rome time "AAAA-MM-GGTHH:MM"; UTC values (ending in Z) converted; null when unreadable. */
    private static String icsTime(String value) {
        if (value == null) return null;
        try {
            if (value.matches("\\d{8}")) return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6) + "T00:00";
            LocalDateTime t = LocalDateTime.parse(value.replace("Z", ""), DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss"));
            if (value.endsWith("Z")) t = t.atZone(ZoneId.of("UTC")).withZoneSameInstant(ZoneId.of("Europe/Rome")).toLocalDateTime();
            return t.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm"));
        } catch (Exception e) { return null; }
    }

    private JSONObject edition(JSONObject body) throws Exception {
        operative(body);
        JSONObject item = item(body);
        if (item == null) throw new Refusal(404, "Edizione non trovata nel database del PC");
        return item;
    }

    private JSONObject lookup(JSONObject body) throws Exception {
        JSONObject item = edition(body);
        return new JSONObject().put("kind", item.getString("kind")).put("db_guid", dbGuid).put("local_id", item.getInt("local_id"))
                .put("row_version", item.getLong("version")).put("title", item.getString("title"));
    }

    private JSONObject prepare(JSONObject body) throws Exception {
        JSONObject item = edition(body), fields = body.getJSONObject("fields"), current = item.getJSONObject("fields");
        if (body.getLong("expected_version") != item.getLong("version")) throw new Refusal(409, "Edizione modificata sul PC: ripeti la verifica QR");
        if (fields.length() == 0) throw new IllegalArgumentException("nessun campo");
        JSONObject conflicts = new JSONObject(), natives = new JSONObject();
        JSONArray additions = new JSONArray();
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String field = it.next(), value = fields.getString(field);
            if (!field.matches("(gerenza|identificativo|sid)\\.[^\\n]{1,112}") || value.trim().isEmpty() || value.length() > 112 || value.contains("\n"))
                throw new IllegalArgumentException("campo non valido: " + field);
            String old = current.optString(field);
            if (old.isEmpty()) additions.put(field);
            else if (!old.equals(value)) { conflicts.put(field, old); if (NATIVE.contains(field)) natives.put(field, old); }
        }
        String token = hex(random(32));
        previews.put(token, new JSONObject().put("key", item.getString("kind") + "/" + dbGuid + "/" + item.getInt("local_id"))
                .put("version", item.getLong("version")).put("fields", fields).put("conflicts", conflicts).put("expires", now() + 600));
        return new JSONObject().put("preview_token", token).put("conflicts", conflicts).put("additions", additions).put("native_conflicts", natives);
    }

    private JSONObject commit(JSONObject body) throws Exception {
        operative(body);
        JSONObject preview = previews.remove(body.optString("preview_token"));
        if (preview == null || preview.getLong("expires") <= now()) throw new Refusal(410, "Anteprima scaduta o già usata: ripeti la preparazione");
        if (!body.optBoolean("approval")) throw new SecurityException("Approvazione del titolare mancante");
        JSONObject item = items.get(preview.getString("key")), current = item.getJSONObject("fields");
        if (item.getLong("version") != preview.getLong("version")) throw new Refusal(409, "Edizione modificata nel frattempo");
        Set<String> approved = new HashSet<>(), conflicts = new HashSet<>();
        JSONArray replace = body.getJSONArray("replace_fields");
        for (int i = 0; i < replace.length(); i++) approved.add(replace.getString(i));
        for (Iterator<String> it = preview.getJSONObject("conflicts").keys(); it.hasNext(); ) conflicts.add(it.next());
        if (!approved.equals(conflicts)) throw new Refusal(409, "Ogni sostituzione va approvata singolarmente");
        JSONObject fields = preview.getJSONObject("fields");
        JSONArray saved = new JSONArray(), natives = new JSONArray();
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String field = it.next(), value = fields.getString(field);
            if (value.equals(current.optString(field))) continue;
            current.put(field, value); saved.put(field);
            if (NATIVE.contains(field)) natives.put(field);
        }
        if (saved.length() > 0) item.put("version", item.getLong("version") + 1);
        return new JSONObject().put("status", saved.length() > 0 ? "committed" : "unchanged").put("row_version", item.getLong("version"))
                .put("saved_fields", saved).put("native_gerenza_fields", natives).put("request_id", body.optString("request_id"))
                .put("provenance", "ocr_owner_validated");
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }
    private static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }
    private static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }
    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02x", b & 255));
        return s.toString();
    }
}
