/*
 * Wraps one private SharedPreferences file: putString encrypts with AES/CBC under the SHA-256 of
 * the secret and stores Base64 of the IV followed by the ciphertext, and getString reverses it.
 * storedKey maps every key the same way for reads, writes and removals, and all of them share the
 * one derived key.
 */
package io.s2.passerelle.zaltaro.app.android.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared preferences whose values are stored AES-encrypted under a key derived from the given
 * secret, and whose keys, when asked, are stored as keyed hashes. The secret comes from the app's
 * native keys; without one, keys and values are stored as given.
 */
public class SecurePreferences {

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // SHA-256 gives 32 bytes, so the key is AES-256; a null secret leaves secretKey null,
        // which turns off both value encryption and key hashing.
        this.secretKey = secureKey != null ? new SecretKeySpec(sha256(secureKey), "AES") : null;
        this.encryptKeys = encryptKeys;
    }

    /** The stored value, or null when there is none or it can't be decrypted. */
    public String getString(String key) {
        String stored = preferences.getString(storedKey(key), null);
        if (stored == null || secretKey == null) {
            return stored;
        }
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV that putString wrote; a decoded value shorter than
            // that makes IvParameterSpec throw IllegalArgumentException, as does text that isn't
            // Base64, and both end in null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Values are kept as strings: "true" (any case) reads as true. */
    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key);
        // A missing or unreadable entry gives defValue, while any stored text other than true,
        // e.g. "yes", gives false.
        return value != null ? Boolean.parseBoolean(value) : defValue;
    }

    public void putString(String key, String value) {
        // Null is never stored: it deletes the entry, so a later getString returns null.
        if (value == null) {
            remove(key);
            return;
        }
        String stored = value;
        if (secretKey != null) {
            try {
                byte[] iv = new byte[16];
                // A fresh random IV on every write makes two writes of the same value store
                // different text.
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                // Layout is IV then ciphertext: for "abc" the padding gives 16 cipher bytes, so 32
                // bytes in all and 44 Base64 characters.
                byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
                System.arraycopy(encrypted, 0, data, 16, encrypted.length);
                stored = Base64.encodeToString(data, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        preferences.edit().putString(storedKey(key), stored).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(storedKey(key)).apply();
    }

    private String storedKey(String key) {
        // HMAC gives the same output for the same key, which lets get, put and remove reach one
        // entry; each stored name is 32 bytes, written as 44 Base64 characters.
        if (!encryptKeys || secretKey == null) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String secret) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
