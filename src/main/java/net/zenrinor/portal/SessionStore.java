/*
 * Keeps one session string in a private SharedPreferences file as Base64 ciphertext plus its IV
 * and an expiry timestamp in epoch milliseconds. save encrypts with the key from key() and commits
 * all three entries together; load first checks the expiry, then decrypts with the stored IV. An
 * expired, missing or undecryptable session clears the whole preference file and yields null, so
 * callers only ever see a valid value or null.
 */
package net.zenrinor.portal;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores a session value encrypted with an AndroidKeyStore AES-GCM key, together with its expiry time. */
final class SessionStore {
    /**
     * The alias is static, so every instance shares one key, whatever preference file name it
     * uses.
     */
    private static final String ALIAS = "imacs.portal.session.v1";
    private final SharedPreferences prefs;

    SessionStore(Context context) {
        this(context, "portal_session");
    }

    SessionStore(Context context, String preferenceName) {
        prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases can be
        // queried.
        keyStore.load(null);
        // The key is created lazily on first use and then reused; it never leaves the keystore, so
        // getKey returns a handle to it.
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    String load() {
        try {
            // A missing expiry reads as 0, which counts as expired and wipes any leftover entries.
            long expires = prefs.getLong("expires", 0);
            if (expires <= System.currentTimeMillis()) {
                clear();
                return null;
            }
            String encrypted = prefs.getString("value", null);
            String iv = prefs.getString("iv", null);
            if (encrypted == null || iv == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The stored IV and a 128-bit tag are required; a changed ciphertext, a wrong IV or a
            // lost key makes doFinal throw, which clears the session below.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            clear();
            return null;
        }
    }

    void save(String value, long expiresAt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one for each encryption, read back with
        // getIV after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        String encrypted = Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        // commit writes synchronously and returns false on failure, turned into an IOException so
        // a caller never assumes a session was stored when it was not.
        if (!prefs.edit().putString("value", encrypted).putString("iv", iv)
                .putLong("expires", expiresAt).commit()) {
            throw new IOException("Penyimpanan sesi tidak tersedia.");
        }
    }

    void clear() {
        // Removes every entry in this preference file, not only the three session keys.
        prefs.edit().clear().commit();
    }
}
