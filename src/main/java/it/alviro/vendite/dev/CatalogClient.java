/*
 * Sends catalog lookups, AI review, chat, pricing and photo-based search requests as JSON POST
 * bodies, and reports each outcome through a single Callback. Each public method checks its inputs
 * and builds a body, then passes it either to GatewayClient or to the private post helper. That
 * helper sends search and price through GatewayClient when it is configured; otherwise it sends
 * the request to a loopback service on a background thread and answers on the UI thread. Photo
 * search is a chain: lookupWithPhotos checks the inputs and creates a request id, uploadOne sends
 * one photo per call and moves to the next only after a verified receipt, and the final search
 * refers to the same id and photo count.
 */
package it.alviro.vendite.dev;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class CatalogClient {
    private static final String ALPHA_BASE = "http://127.0.0.1:8765";

    /**
     * Every error raised inside this class comes with a null result, so callers can test the error
     * first.
     */
    public interface Callback {
        void complete(JSONObject result, String error);
    }

    private CatalogClient() {}

    /**
     * The release id is added only when it is non-empty, so null and "" both leave the key out;
     * post then sends the body through the gateway or to the local service.
     */
    public static void lookup(Activity activity, String kind, String code,
                              String discogsReleaseId, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("kind", kind).put("code", code);
            if (discogsReleaseId != null && !discogsReleaseId.isEmpty()) {
                json.put("discogs_release_id", discogsReleaseId);
            }
        } catch (Exception e) {
            callback.complete(null, "Richiesta non valida");
            return;
        }
        post(activity, "/catalog/search", json, callback);
    }

    /**
     * Checks the GCD fields in a fixed order and stops at the first failure, each with its own
     * message; this search never falls back to the local service.
     */
    public static void lookupGcd(
            Activity activity, String kind, String series, String issue,
            String country, String seriesYear, String isbnOrCode,
            boolean comicsGraphicBook, Callback callback) {
        if (!"comics".equals(kind) && !"books".equals(kind)) {
            callback.complete(null, "GCD: collezione non supportata");
            return;
        }
        // The lower bound applies to the trimmed series but the 130 limit applies to the raw
        // length, so surrounding spaces count toward the maximum.
        if (series == null || series.trim().length() < 2 || series.length() > 130) {
            callback.complete(null, "GCD: indica serie o titolo");
            return;
        }
        // A comic issue is 1 to 5 digits plus at most one letter: "123" and "12b" pass, while
        // "123456" and "12bis" fail.
        if ("comics".equals(kind)
                && (issue == null || !issue.trim().matches("[0-9]{1,5}[A-Za-z]?"))) {
            callback.complete(null, "GCD: numero albo obbligatorio");
            return;
        }
        // Two letters in either case; the value is lowercased later with Locale.ROOT, so "IT" is
        // sent as "it".
        if ("comics".equals(kind)
                && (country == null || !country.trim().matches("(?i)[a-z]{2}"))) {
            callback.complete(null, "GCD: paese di pubblicazione obbligatorio");
            return;
        }
        // Books need the graphic-book flag and an ISBN shape after dropping every character except
        // digits and X. "978-88-04-12345-6" becomes 13 digits and passes, and "88-04-12345-X"
        // becomes 9 digits plus X and passes; only the pattern is checked, not the check digit.
        if ("books".equals(kind)) {
            String digits = isbnOrCode == null ? "" : isbnOrCode.replaceAll("[^0-9Xx]", "");
            if (!comicsGraphicBook
                    || !digits.matches("(?i)(?:[0-9]{13}|[0-9]{9}[0-9X])")) {
                callback.complete(null, "GCD Libri: conferma fumetto e ISBN");
                return;
            }
        }
        try {
            // For books, isbnOrCode cannot be null here, because the branch above required it to
            // match. For comics, "code" is empty while gcd_isbn still carries whatever was given.
            JSONObject json = new JSONObject()
                    .put("kind", kind)
                    .put("code", "books".equals(kind) ? isbnOrCode.trim() : "")
                    .put("gcd_series", series.trim())
                    .put("gcd_issue_number", issue == null ? "" : issue.trim())
                    .put("gcd_country", country == null
                            ? "" : country.trim().toLowerCase(java.util.Locale.ROOT))
                    .put("gcd_graphic_book", comicsGraphicBook)
                    .put("gcd_isbn", isbnOrCode == null ? "" : isbnOrCode.trim());
            // A non-numeric year throws NumberFormatException and an out-of-range year throws
            // IllegalArgumentException, and both reach the catch below; "1995" is sent as the
            // integer 1995, while "1300" is rejected.
            if (seriesYear != null && !seriesYear.trim().isEmpty()) {
                int year = Integer.parseInt(seriesYear.trim());
                if (year < 1450 || year > 2200) throw new IllegalArgumentException();
                json.put("gcd_series_year", year);
            }
            // Pairing is checked only after the body is built, so bad parameters are reported
            // before a missing pairing.
            if (!GatewayClient.isConfigured(activity)) {
                callback.complete(null, "GCD: associa prima il PC ALVIRO");
                return;
            }
            GatewayClient.post(activity, "/catalog/search", json,
                    (result, error) -> callback.complete(result, error));
        } catch (Exception e) {
            callback.complete(null, "Ricerca GCD: parametri non validi");
        }
    }

    /**
     * Fire-and-forget warm-up: it returns silently in non-debuggable builds and tells the caller
     * nothing in any case.
     */
    public static void prepareLocalModel(Activity activity) {
        if ((activity.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        post(activity, "/catalog/ai/prepare", new JSONObject(),
                (result, error) -> {
                    // Warm-up best-effort: l'esito viene ignorato.
                });
    }

    public static void aiReview(
            Activity activity, String kind, String code,
            String discogsReleaseId, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("kind", kind).put("code", code);
            if (discogsReleaseId != null && !discogsReleaseId.isEmpty()) {
                json.put("discogs_release_id", discogsReleaseId);
            }
        } catch (Exception e) {
            callback.complete(null, "Richiesta AI non valida");
            return;
        }
        // The body is built before this build check, so malformed input is reported as "Richiesta
        // AI non valida" even in release builds.
        if ((activity.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            callback.complete(null,
                    "L'AI locale di collaudo non e' disponibile in release");
            return;
        }
        // post gives this endpoint a 100-second read timeout instead of 15 seconds.
        post(activity, "/catalog/ai/review", json, callback);
    }

    public static void chatRequest(
            Activity activity, String kind, String code,
            String discogsReleaseId, String requestId,
            String accessToken, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            // Unlike lookup, the release id key is always present, sent as an empty string when
            // null.
            json.put("kind", kind).put("code", code)
                    .put("discogs_release_id",
                            discogsReleaseId == null ? "" : discogsReleaseId)
                    .put("request_id", requestId)
                    .put("access_token", accessToken);
        } catch (Exception e) {
            callback.complete(null, "Richiesta Chat non valida");
            return;
        }
        post(activity, "/catalog/chat/request", json, callback);
    }

    /**
     * Polls an earlier chat request by its id and token; post refuses it outside debuggable
     * builds.
     */
    public static void chatStatus(Activity activity, String requestId,
                                  String accessToken, Callback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("request_id", requestId).put("access_token", accessToken);
        } catch (Exception e) {
            callback.complete(null, "Identificativo non valido");
            return;
        }
        post(activity, "/catalog/chat/status", json, callback);
    }

    public static void price(Activity activity, String discogsReleaseId, int statusListId,
                             String mediaCondition, String sleeveCondition, String purchasePrice,
                             Callback callback) {
        // The kind is fixed to "music", and the price and conditions pass through as the strings
        // given; post routes this through the gateway when it is configured.
        try {
            JSONObject json = new JSONObject();
            json.put("kind", "music")
                    .put("discogs_release_id", discogsReleaseId)
                    .put("status_list_id", statusListId)
                    .put("media_condition", mediaCondition)
                    .put("sleeve_condition", sleeveCondition)
                    .put("purchase_price", purchasePrice);
            post(activity, "/catalog/price", json, callback);
        } catch (Exception e) {
            callback.complete(null, "Dati del prezzo non validi");
        }
    }

    /**
     * Shorthand that leaves the category unconfirmed and sends no OCR retry token.
     */
    public static void lookupWithPhotos(
            Activity activity, String kind, String code,
            String discogsReleaseId, java.util.List<String> jpegPaths,
            Callback callback) {
        lookupWithPhotos(activity, kind, code, discogsReleaseId,
                jpegPaths, false, callback);
    }

    /**
     * Shorthand that sends no OCR retry token.
     */
    public static void lookupWithPhotos(
            Activity activity, String kind, String code,
            String discogsReleaseId, java.util.List<String> jpegPaths,
            boolean categoryAlreadyChosen, Callback callback) {
        lookupWithPhotos(activity, kind, code, discogsReleaseId, jpegPaths,
                categoryAlreadyChosen, null, callback);
    }

    public static void lookupWithPhotos(
            Activity activity, String kind, String code,
            String discogsReleaseId, java.util.List<String> jpegPaths,
            boolean categoryAlreadyChosen, String ocrRetryToken,
            Callback callback) {
        // A retry token must be exactly 48 characters and may come with exactly one photo. This is
        // checked before the empty-list fallback, so a token without photos is an error rather
        // than a plain lookup.
        if (ocrRetryToken != null
                && (ocrRetryToken.length() != 48
                    || jpegPaths == null || jpegPaths.size() != 1)) {
            callback.complete(null, "Secondo tentativo OCR non valido");
            return;
        }
        // Without photos this becomes a plain code lookup, which may reach the local service.
        if (jpegPaths == null || jpegPaths.isEmpty()) {
            lookup(activity, kind, code, discogsReleaseId, callback);
            return;
        }
        // The upper bound comes from NewCardPhotos.MAX_COUNT; the message states the count in
        // words.
        if (jpegPaths.size() > NewCardPhotos.MAX_COUNT) {
            callback.complete(null, "Massimo cinque fotografie");
            return;
        }
        // Photos go only through the gateway, never to the local service.
        if (!GatewayClient.isConfigured(activity)) {
            callback.complete(null, "Associa ALVIRO Windows via HTTPS prima di inviare foto.");
            return;
        }
        // One random UUID ties every upload and the final search together; its 36-character text
        // form is the shape marketVisualPrice accepts later.
        String requestId = java.util.UUID.randomUUID().toString();
        uploadOne(activity, kind, code, discogsReleaseId, jpegPaths,
                requestId, 0, categoryAlreadyChosen, ocrRetryToken,
                callback);
    }

    /**
     * Each call starts a new thread for the photo at index, then reads, hashes, encodes and posts
     * it. The next call is made only from the receipt callback, so photos are sent one at a time
     * in list order.
     */
    private static void uploadOne(
            Activity activity, String kind, String code,
            String discogsReleaseId, java.util.List<String> jpegPaths,
            String requestId, int index, boolean categoryAlreadyChosen,
            String ocrRetryToken, Callback callback) {
        new Thread(() -> {
            JSONObject frame = new JSONObject();
            try {
                java.io.File jpeg = new java.io.File(jpegPaths.get(index));
                // The canonical parent must be exactly cache/newcard_photos, so a file in a
                // subfolder, or a path that resolves elsewhere through "..", is rejected.
                java.io.File photoFolder = new java.io.File(
                        activity.getCacheDir(), "newcard_photos")
                        .getCanonicalFile();
                if (!photoFolder.equals(jpeg.getCanonicalFile().getParentFile())) {
                    throw new SecurityException(
                            "Percorso foto esterno non consentito");
                }
                // Size window is 100 bytes to OCR_MAX_BYTES (8 × 1024 × 1024, that is 8 MiB).
                if (!jpeg.isFile() || jpeg.length() < 100L
                        || jpeg.length() > NewCardPhotos.OCR_MAX_BYTES) {
                    throw new IllegalArgumentException("Dimensione foto non valida");
                }
                // The whole file is held in memory, bounded by the size check above.
                byte[] bytes = java.nio.file.Files.readAllBytes(jpeg.toPath());
                byte[] hashBytes = java.security.MessageDigest.getInstance("SHA-256")
                        .digest(bytes);
                StringBuilder hash = new StringBuilder();
                // The & 0xff mask turns a signed byte such as -1 into 255, so it prints as "ff";
                // the 32 digest bytes give 64 hex characters.
                for (byte item : hashBytes) {
                    hash.append(String.format(java.util.Locale.ROOT, "%02x", item & 0xff));
                }
                // Index, total and hash let the receiver check order and integrity; NO_WRAP keeps
                // the Base64 text on one line.
                frame.put("request_id", requestId).put("index", index)
                        .put("total", jpegPaths.size()).put("sha256", hash.toString())
                        .put("jpeg_base64", android.util.Base64.encodeToString(
                                bytes, android.util.Base64.NO_WRAP));
            } catch (Exception e) {
                // Failures before sending reach the UI thread with only the exception class, for
                // example "Foto non caricabile: SecurityException".
                activity.runOnUiThread(() -> callback.complete(null,
                        "Foto non caricabile: " + e.getClass().getSimpleName()));
                return;
            }
            GatewayClient.post(activity, "/catalog/photos/upload", frame, (result, error) -> {
                // If the activity is closing, the chain stops here and the callback is never
                // called.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // The receipt must echo the request id, index and total; absent fields default to
                // false or -1, so a missing field counts as a mismatch.
                if (error != null || result == null || !result.optBoolean("received")
                        || !requestId.equals(result.optString("request_id"))
                        || result.optInt("index", -1) != index
                        || result.optInt("total", -1) != jpegPaths.size()) {
                    callback.complete(null, error != null ? error
                            : "Ricevuta fotografica non verificabile sul PC");
                    return;
                }
                // With three photos, indexes 0 and 1 recurse, and index 2 falls through to the
                // search.
                if (index + 1 < jpegPaths.size()) {
                    uploadOne(activity, kind, code, discogsReleaseId, jpegPaths,
                            requestId, index + 1, categoryAlreadyChosen,
                            ocrRetryToken, callback);
                    return;
                }
                try {
                    // The search refers to the uploaded photos by request id and count instead of
                    // resending the images; a null code becomes "".
                    JSONObject json = new JSONObject()
                            .put("kind", kind).put("code", code == null ? "" : code)
                            .put("photo_request_id", requestId)
                            .put("photo_count", jpegPaths.size())
                            .put("category_confirmed", categoryAlreadyChosen);
                    if (discogsReleaseId != null && !discogsReleaseId.isEmpty()) {
                        json.put("discogs_release_id", discogsReleaseId);
                    }
                    if (ocrRetryToken != null) {
                        json.put("ocr_retry_token", ocrRetryToken);
                    }
                    GatewayClient.post(activity, "/catalog/search", json,
                            (searchResult, searchError) -> {
                                if (searchError != null || searchResult == null) {
                                    callback.complete(null, searchError == null
                                            ? "Ricerca su PC non disponibile" : searchError);
                                    return;
                                }
                                // The PC must confirm it holds every photo; if it reports 2 of 3,
                                // the result is an error even when the search itself returned
                                // data.
                                if (!searchResult.optBoolean("photo_received_on_windows")
                                        || searchResult.optInt("photo_count", -1)
                                            != jpegPaths.size()) {
                                    callback.complete(null,
                                            "Il PC non conferma tutte le fotografie");
                                } else {
                                    callback.complete(searchResult, null);
                                }
                            });
                } catch (Exception e) {
                    callback.complete(null, "Ricerca fotografica non valida");
                }
            });
        }, "alviro-photo-evidence").start();
    }

    public static void marketVisualPrice(
            Activity activity, String kind, String code,
            String requestId, int photoCount, String identityReference,
            String condition, Callback callback) {
        // The id must be 36 hex or hyphen characters, the length of the UUID made in
        // lookupWithPhotos; photoCount must lie between 1 and MAX_COUNT.
        if (requestId == null
                || !requestId.matches("[0-9a-fA-F-]{36}")
                || photoCount < 1 || photoCount > NewCardPhotos.MAX_COUNT) {
            callback.complete(null,
                    "Fotografie temporanee non disponibili: ripeti gli scatti.");
            return;
        }
        try {
            // Edition confirmation and external photo consent are always sent as true, and the
            // marketplace is fixed. What happens when the gateway is unpaired is left to
            // GatewayClient.post.
            JSONObject json = new JSONObject()
                    .put("kind", kind).put("code", code)
                    .put("photo_request_id", requestId)
                    .put("photo_count", photoCount)
                    .put("edition_reference", identityReference)
                    .put("edition_confirmed", true)
                    .put("condition", condition)
                    .put("marketplace", "EBAY_IT")
                    .put("external_photo_consent", true);
            GatewayClient.post(activity, "/catalog/market/visual", json,
                    (result, error) -> callback.complete(result, error));
        } catch (Exception e) {
            callback.complete(null, "Richiesta visiva non valida");
        }
    }

    /**
     * For endpoints outside the six listed, this throws instead of calling back, so each caller
     * must pass one of them.
     */
    private static void post(Activity activity, String endpoint, JSONObject body, Callback callback) {
        boolean alphaEndpoint = "/catalog/search".equals(endpoint)
                || "/catalog/price".equals(endpoint)
                || "/catalog/ai/review".equals(endpoint)
                || "/catalog/ai/prepare".equals(endpoint)
                || "/catalog/chat/request".equals(endpoint)
                || "/catalog/chat/status".equals(endpoint);
        if (!alphaEndpoint) {
            throw new IllegalArgumentException("Endpoint non autorizzato");
        }
        // Chat requests carry the access token in plain HTTP: like the AI review, they leave only
        // debuggable builds.
        if (endpoint.startsWith("/catalog/chat/") && (activity.getApplicationInfo().flags
                & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            callback.complete(null, "La Chat di collaudo non e' disponibile in release");
            return;
        }
        // Only search and price can use the gateway, and they fall back to the local service when
        // it is not configured; AI, chat and warm-up always go local.
        if (GatewayClient.isConfigured(activity)
                && ("/catalog/search".equals(endpoint)
                    || "/catalog/price".equals(endpoint))) {
            GatewayClient.post(activity, endpoint, body,
                    (result, error) -> callback.complete(result, error));
            return;
        }
        new Thread(() -> {
            HttpURLConnection connection = null;
            JSONObject result = null;
            String error = null;
            try {
                URL url = new URL(ALPHA_BASE + endpoint);
                if (!"127.0.0.1".equals(url.getHost())) {
                    throw new IllegalArgumentException("Endpoint di collaudo errato");
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(9_000);
                // Connecting may take up to 9 s; AI review may then read for 100 s, and every
                // other endpoint for 15 s.
                connection.setReadTimeout("/catalog/ai/review".equals(endpoint)
                        ? 100_000 : 15_000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                // Any status other than 200 becomes an error, for example "IllegalStateException:
                // Servizio catalografico HTTP 500".
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("Servizio catalografico HTTP " + code);
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // The 1 MiB cap is checked before each write: 1,046,528 bytes already held
                        // plus a 4,096-byte read gives 1,050,624, which exceeds 1,048,576 and
                        // throws.
                        if (response.size() + count > 1024 * 1024) {
                            throw new IllegalStateException("Risposta eccessiva");
                        }
                        response.write(buffer, 0, count);
                    }
                    // The reply must be a JSON object; an array or other text ends as a
                    // JSONException error.
                    result = new JSONObject(response.toString("UTF-8"));
                }
            } catch (Exception e) {
                // The error text is the exception's simple class name plus its message, which
                // reads "null" when the exception has none.
                error = e.getClass().getSimpleName() + ": " + e.getMessage();
            } finally {
                // Disconnecting in finally runs on both the success path and the failure path.
                if (connection != null) connection.disconnect();
            }
            // The lambda needs effectively final copies; the callback then runs on the UI thread
            // with either a result or an error.
            final JSONObject finalResult = result;
            final String finalError = error;
            activity.runOnUiThread(() -> callback.complete(finalResult, finalError));
        }, "alviro-catalog-readonly").start();
    }
}
