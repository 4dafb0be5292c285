/*
 * Keeps string values in SharedPreferences, encrypted with an AES-256 GCM key held in the Android
 * Keystore under a fixed alias and created on first use. put stores the prefix followed by Base64
 * of [IV length byte][IV][ciphertext with tag], and get reverses that layout and verifies the tag.
 * Both methods are synchronized on the class, so key creation and a read or write do not
 * interleave within the process. Values without the prefix are refused by throwing instead of
 * being decoded.
 */
package it.alviro.vendite.dev;

import android.app.Activity;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Archivio locale cifrato con Android Keystore.
 *
 * La coda eventi usa AES/GCM e una chiave non esportabile.
 * I vecchi dati in chiaro non vengono decodificati silenziosamente ma segnalati.
 */
public final class SecureStore {
    /**
     * Marks values written by put; get rejects any stored value that lacks it.
     */
    private static final String PREFIX = "enc1:";
    private static final String ALIAS = "alviro_vendite_alpha_queue_v1";

    private SecureStore() {}

    /**
     * Reuses the entry under ALIAS or generates a new key, so the first call on an install creates
     * it. A non-secret entry under that alias throws instead of being replaced.
     */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        KeyStore.Entry existing = ks.getEntry(ALIAS, null);
        if (existing != null) {
            if (!(existing instanceof KeyStore.SecretKeyEntry)) throw new IllegalStateException("Keystore non valido");
            return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return kg.generateKey();
    }

    public static synchronized boolean put(Activity activity, String file, String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one on each call. It is read back
            // below to be stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For a 12-byte IV and a 5-byte value, the buffer is 1 + 12 + (5 + 16 tag) = 34 bytes.
            byte[] packed = ByteBuffer.allocate(1 + iv.length + encrypted.length)
                    .put((byte) iv.length).put(iv).put(encrypted).array();
            String stored = PREFIX + Base64.encodeToString(packed, Base64.NO_WRAP);
            // commit writes synchronously and returns false if the write fails; encryption
            // failures are thrown instead.
            return activity.getSharedPreferences(file, Activity.MODE_PRIVATE).edit().putString(name, stored).commit();
        } catch (Exception e) { throw new IllegalStateException("Cifratura coda locale non riuscita", e); }
    }

    public static synchronized String get(Activity activity, String file, String name, String fallback) {
        String raw = activity.getSharedPreferences(file, Activity.MODE_PRIVATE).getString(name, null);
        // Only an absent key returns the fallback; any stored value must decrypt or the method
        // throws.
        if (raw == null) return fallback;
        if (!raw.startsWith(PREFIX)) throw new IllegalStateException("Dati locali non cifrati: importazione bloccata");
        try {
            byte[] packed = Base64.decode(raw.substring(PREFIX.length()), Base64.DEFAULT);
            // 30 bytes is the length byte, a 12-byte IV, a 16-byte tag and one byte of ciphertext.
            if (packed.length < 30) throw new IllegalStateException("Dati locali incompleti");
            ByteBuffer b = ByteBuffer.wrap(packed);
            // The mask reads the length byte as unsigned, from 0 to 255.
            int ivLength = b.get() & 0xff;
            // Only 12-byte IVs are accepted, and at least a full 16-byte tag must follow the IV.
            if (ivLength != 12 || b.remaining() < ivLength + 16) throw new IllegalStateException("Formato crittografico non valido");
            byte[] iv = new byte[ivLength]; byte[] ciphertext = new byte[b.remaining() - ivLength];
            b.get(iv); b.get(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the GCM default used by put. doFinal throws if the
            // data or tag was altered or the key differs.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        } catch (Exception e) { throw new IllegalStateException("Impossibile decifrare la coda locale: dati conservati, nessuna sovrascrittura", e); }
    }
}
