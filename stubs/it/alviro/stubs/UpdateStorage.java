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
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the public update storage (https://updates-storage.example, UpdateClient.BASE):
 * a plain HTTPS file server on 127.0.0.1:443 with the certificate target/stubs/updates.p12
 * (CN/SAN updates-storage.example). The JVM points that name here (-Djdk.net.hosts.file) and
 * trusts the certificate (-Djavax.net.ssl.trustStore). It answers
 * GET /storage/v1/object/public/alviro-android-updates/&lt;channel&gt;/latest.json with the file
 * &lt;folder&gt;/&lt;channel&gt;/latest.json, and 404 where there is none.
 */
public final class UpdateStorage {
    private static final Pattern PATH =
            Pattern.compile("/storage/v1/object/public/alviro-android-updates/((?:[a-z0-9_-]+/)+)latest\\.json");
    // Kept in system properties: each Robolectric sandbox loads this class anew, the port is one.
    private static final String FOLDER = "alviro.stubs.updates.folder";
    private static final String RUNNING = "alviro.stubs.updates.running";

    private UpdateStorage() {}

    /** Serves the files of the given folder from now on; starts the server once per JVM. */
    public static void start(File folder) throws Exception {
        synchronized (System.getProperties()) {
            System.setProperty(FOLDER, folder.getAbsolutePath());
            if (System.getProperty(RUNNING) != null) return;
            String trust = System.getProperty("javax.net.ssl.trustStore", "target/stubs/trust.p12");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(new File(trust).getParentFile(), "updates.p12"))) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keys, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", UpdateStorage::serve);
            server.start();
            System.setProperty(RUNNING, "443");
        }
    }

    private static void serve(HttpExchange ex) throws java.io.IOException {
        try (ex) {
            Matcher m = PATH.matcher(ex.getRequestURI().getPath());
            File file = m.matches() ? new File(System.getProperty(FOLDER), m.group(1) + "latest.json") : null;
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
            } else if (file == null || !file.isFile()) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) { out.write(body); }
            }
        }
    }
}
