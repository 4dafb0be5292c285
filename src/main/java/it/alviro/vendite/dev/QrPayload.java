/*
 * Validates the text of an ALVIRO inventory QR code and turns it into an immutable item reference:
 * collection kind, database GUID, local id and optional short metadata. Two exact forms are
 * accepted. v1 is the bare identity URI, and v2 adds one m query parameter holding unpadded
 * URL-safe Base64 of a small JSON object with one-letter keys. The checks rebuild the canonical
 * text from the parsed parts and compare it with the input, so other spellings of the same code
 * are refused.
 */
package it.alviro.vendite.dev;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/** QR canonici: v1 restano brevi, v2 trasportano metadati locali compatti. */
public final class QrPayload {
    private static final Set<String> KINDS = Set.of("comics", "books", "music", "movies", "games");
    /**
     * Allowed metadata keys; their count, seven, also caps the number of keys in one v2 object.
     */
    private static final Set<String> METADATA_KEYS = Set.of("t", "a", "p", "y", "o", "n", "d");
    public final String kind;
    public final UUID dbGuid;
    public final int localId;
    public final String title;
    public final String creator;
    public final String publisher;
    public final String year;
    public final String firstEditionDate;
    public final String country;
    public final String discogsReleaseId;

    /**
     * Missing keys become empty strings, so a v1 payload, built from an empty object, has every
     * metadata field empty.
     */
    private QrPayload(String kind, UUID dbGuid, int localId, JSONObject metadata) {
        this.kind = kind;
        this.dbGuid = dbGuid;
        this.localId = localId;
        title = metadata.optString("t", "");
        creator = metadata.optString("a", "");
        publisher = metadata.optString("p", "");
        year = metadata.optString("y", "");
        firstEditionDate = metadata.optString("o", "");
        country = metadata.optString("n", "");
        discogsReleaseId = metadata.optString("d", "");
    }

    /**
     * Always the v1 form, so the v1 and v2 codes for one item give the same string.
     */
    public String canonicalIdentity() {
        return "alviro://inventory/v1/" + kind + "/" + dbGuid + "/" + localId;
    }

    public static QrPayload parse(String value) {
        if (value == null || value.length() > 440 || !value.startsWith("alviro://inventory/v")) {
            throw new IllegalArgumentException("QR ALVIRO non riconosciuto");
        }
        Uri uri = Uri.parse(value);
        if (!"alviro".equals(uri.getScheme()) || !"inventory".equals(uri.getHost())
                || uri.getFragment() != null || uri.getPathSegments().size() != 4) {
            throw new IllegalArgumentException("QR non valido");
        }
        String version = uri.getPathSegments().get(0);
        if (!"v1".equals(version) && !"v2".equals(version)) {
            throw new IllegalArgumentException("Versione QR sconosciuta");
        }
        String kind = uri.getPathSegments().get(1);
        if (!KINDS.contains(kind)) {
            throw new IllegalArgumentException("Collezione QR sconosciuta");
        }
        // Bad GUID or id text throws IllegalArgumentException here (NumberFormatException is a
        // subclass), outside the try below, so it reaches the caller unwrapped.
        UUID dbGuid = UUID.fromString(uri.getPathSegments().get(2));
        int localId = Integer.parseInt(uri.getPathSegments().get(3));
        // UUID.toString is lowercase and Integer.toString has no sign or leading zeros, so an
        // uppercase GUID or an id written 007 fails both the v1 comparison and the v2 prefix
        // comparison.
        String canonicalIdentity = "alviro://inventory/v1/" + kind + "/" + dbGuid + "/" + localId;
        if ("v1".equals(version)) {
            if (value.length() > 220 || !canonicalIdentity.equals(value)) {
                throw new IllegalArgumentException("QR v1 non canonico");
            }
            return new QrPayload(kind, dbGuid, localId, new JSONObject());
        }
        String expectedPrefix = canonicalIdentity.replace("/v1/", "/v2/");
        String query = uri.getEncodedQuery();
        // The query must be exactly one m= part, and the whole text must equal the v2 prefix plus
        // that query.
        if (query == null || !query.startsWith("m=") || query.indexOf('&') >= 0
                || !value.equals(expectedPrefix + "?" + query)) {
            throw new IllegalArgumentException("QR v2 non canonico");
        }
        String encoded = query.substring(2);
        if (!encoded.matches("[A-Za-z0-9_-]{2,400}")) {
            throw new IllegalArgumentException("Metadati QR non validi");
        }
        try {
            // Re-encoding must reproduce the input exactly, which refuses Base64 with stray
            // trailing bits or any other non-canonical spelling.
            byte[] decoded = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String canonicalEncoded = Base64.encodeToString(
                    decoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            if (!encoded.equals(canonicalEncoded)) {
                throw new IllegalArgumentException("Codifica QR non canonica");
            }
            JSONObject metadata = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
            if (metadata.length() == 0 || metadata.length() > METADATA_KEYS.size()) {
                throw new IllegalArgumentException("Metadati QR mancanti");
            }
            Iterator<String> keys = metadata.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only JSON strings pass: a number such as 1999 for y is refused.
                if (!METADATA_KEYS.contains(key) || !(metadata.opt(key) instanceof String)) {
                    throw new IllegalArgumentException("Campo QR sconosciuto");
                }
                // Length caps are t 56, a and p 42, y and o 10, n 28, and 12 for the remaining key
                // d.
                int maxLength = "t".equals(key) ? 56
                        : "a".equals(key) || "p".equals(key) ? 42
                        : "y".equals(key) || "o".equals(key) ? 10
                        : "n".equals(key) ? 28 : 12;
                String fieldValue = metadata.optString(key);
                if (fieldValue.isEmpty() || fieldValue.length() > maxLength
                        || fieldValue.contains("\r") || fieldValue.contains("\n")) {
                    throw new IllegalArgumentException("Contenuto QR non valido");
                }
            }
            String discogsReleaseId = metadata.optString("d", "");
            // d must be a positive integer without leading zeros: 420 passes, 0420 fails.
            if (!discogsReleaseId.isEmpty() && !discogsReleaseId.matches("[1-9][0-9]{0,11}")) {
                throw new IllegalArgumentException("ID Discogs non valido");
            }
            return new QrPayload(kind, dbGuid, localId, metadata);
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IllegalArgumentException("Metadati QR v2 non validi", exception);
        }
    }
}
