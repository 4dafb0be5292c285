/*
 * Accepts a TLS server only when its leaf certificate is within its validity period and the
 * SHA-256 of that certificate's encoded public key, written as lowercase hex, equals the constant
 * pin. Client authentication is always refused, and no issuers are advertised.
 */
package it.alviro.vendite.dev;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

// Accepts only a server whose public key SHA-256 matches the pinned value.
class PinnedTrustManager implements X509TrustManager {
    /**
     * The pin is compared by exact string equality, so it must stay in the lowercase hex form the
     * loop below produces.
     */
    private static final String LAB_TLS_SPKI =
            "d469fba442d22d033b4a3c0050f181a5eb23c3d8561fe3b7d2fae9cb41dbbc19";

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certs not accepted");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) throw new CertificateException("Server certificate missing");
        // Only chain[0] is examined, and an expired or not-yet-valid certificate makes
        // checkValidity throw before any hashing happens.
        chain[0].checkValidity();
        try {
            byte[] h = MessageDigest.getInstance("SHA-256")
                    .digest(chain[0].getPublicKey().getEncoded());
            StringBuilder s = new StringBuilder();
            // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as ff rather
            // than a sign-extended value; Locale.ROOT keeps the output in ASCII digits.
            for (byte b : h) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            if (!LAB_TLS_SPKI.equals(s.toString()))
                throw new CertificateException("Gateway TLS pin mismatch");
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException("SHA-256 unavailable");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
