/*
 * Strings kept in the "popporn_secure_prefs" preferences, encrypted with the app's AES-GCM key
 * ("enc:v1:" values). Where no key can be had (no AndroidKeyStore) values are stored as they are;
 * values read back without the prefix are returned as stored.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecurePrefs {
    public static final SecurePrefs INSTANCE = new SecurePrefs();

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("popporn_secure_prefs", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        String stored = prefs(context).getString(key, null);
        if (stored == null || !stored.startsWith("enc:v1:"))
            return stored;
        SecretKey secretKey = ScreenTimeStore.INSTANCE.getOrCreateKey();
        if (secretKey == null)
            return null;
        try {
            byte[] payload = Base64.getDecoder().decode(stored.substring(7));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV that encrypt put in front of the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, payload, 0, 12));
            return new String(cipher.doFinal(Arrays.copyOfRange(payload, 12, payload.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static void putString(Context context, String key, String value) {
        String stored = value;
        SecretKey secretKey = value != null ? ScreenTimeStore.INSTANCE.getOrCreateKey() : null;
        if (secretKey != null) {
            try {
                stored = ScreenTimeStore.encrypt(value, secretKey);
            } catch (Exception e) {
                stored = value;
            }
        }
        prefs(context).edit().putString(key, stored).apply();
    }
}
