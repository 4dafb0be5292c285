/*
 * Checks a public storage bucket for a newer release of this app without installing anything.
 * check queues work on one background thread: it reads the installed version code, then fetch
 * opens the channel's latest.json through openManifest, reads it under a size cap and validates
 * its fields against this app's channel and package. The result is then compared with the
 * installed code, and the outcome returns to the caller on the UI thread as either a Release or an
 * error message.
 */
package it.alviro.vendite.dev;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class UpdateClient {
    /**
     * A single shared thread, so overlapping check calls run one after another in submission order
     * rather than in parallel.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    static final String PROJECT = "YOUR_PROJECT_ID";
    static final String BUCKET = "alviro-android-updates";
    static final String BASE = "https://updates-storage.example/storage/v1/object/public/" + BUCKET + "/";
    private static final String LAB_HOST = "100.68.131.79";
    private static final String LAB_TLS_SPKI =
            "d469fba442d22d033b4a3c0050f181a5eb23c3d8561fe3b7d2fae9cb41dbbc19";

    static final class Release {
        final int code;
        final String name;
        final String notes;

        Release(int code, String name, String notes) {
            this.code = code;
            this.name = name;
            this.notes = notes;
        }
    }

    interface Callback<T> {
        void done(T value, String error);
    }

    private UpdateClient() {
    }

    /**
     * Built from the build profile, so a profile of OWNER gives alpha/owner; the same string forms
     * the URL and must equal the manifest's channel field.
     */
    static String channel() {
        return "alpha/" + BuildConfig.ALVIRO_PROFILE.toLowerCase(Locale.ROOT);
    }

    static int installed(Activity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the long version code is cast to int, which keeps only its low 32 bits;
            // older platforms use the int field directly.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            // Any lookup failure yields -1, which check reports as an unreadable app version.
            return -1;
        }
    }

    private static HttpURLConnection openManifest() throws Exception {
        String channel = channel();
        // Only the three listed profiles pass this check; any other profile fails before a
        // connection is opened.
        if (!channel.matches("alpha/(owner|consumer|assistant)")) {
            throw new SecurityException("Canale release non previsto");
        }
        URL url = new URL(BASE + channel + "/latest.json");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(8_000);
        c.setReadTimeout(12_000);
        // With redirects turned off, a 3xx reply shows up as a non-200 code and is reported as an
        // HTTP error instead of being followed.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        int code = c.getResponseCode();
        if (code != 200) {
            c.disconnect();
            if (code == 404) throw new IOException("Canale aggiornamenti sospeso: nessuna versione approvata disponibile.");
            throw new IOException("Server aggiornamenti HTTP " + code);
        }
        // On success the open connection passes to the caller, which must disconnect it.
        return c;
    }

    private static Release fetch(Activity activity) throws Exception {
        HttpURLConnection c = openManifest();
        try {
            byte[] data;
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Reject manifests larger than 16 KiB
                    if (out.size() + n > 16_384) throw new SecurityException("Manifest troppo grande");
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            JSONObject o = new JSONObject(new String(data, StandardCharsets.UTF_8));
            // getInt and getString throw JSONException for missing or mistyped keys, and check
            // catches that like any other failure.
            if (o.getInt("schema") != 1
                    || !channel().equals(o.getString("channel"))
                    || !activity.getPackageName().equals(o.getString("package_id"))) {
                throw new SecurityException("Versione destinata a un'altra app");
            }
            int code = o.getInt("version_code");
            String name = o.getString("version_name");
            String notes = o.optString("notes", "");
            // For example, a version_code of 0 or 10000000, a one-character name, or notes longer
            // than 1800 characters are all rejected.
            if (code < 1 || code > 9_999_999 || name.length() < 2 || name.length() > 80
                    || notes.length() > 1800) {
                throw new SecurityException("Manifest aggiornamento non valido");
            }
            return new Release(code, name, notes);
        } finally {
            c.disconnect();
        }
    }

    static void check(Activity activity, Callback<Release> callback) {
        IO.execute(() -> {
            Release release = null;
            String error = null;
            try {
                int installed = installed(activity);
                if (installed < 1) throw new IOException("Versione app non leggibile");
                Release fetched = fetch(activity);
                // Only a strictly higher code counts as an update; equal codes, such as 12 against
                // 12, give a null release with no error.
                release = fetched.code > installed ? fetched : null;
            } catch (Exception e) {
                error = e.getMessage() == null ? "Verifica non riuscita" : e.getMessage();
            }
            // These are copied into effectively final locals so the UI-thread lambda can capture
            // them.
            Release result = release;
            String message = error;
            // A non-null message always comes with a null release, while both values being null
            // means no newer version exists.
            activity.runOnUiThread(() -> callback.done(result, message));
        });
    }
}
