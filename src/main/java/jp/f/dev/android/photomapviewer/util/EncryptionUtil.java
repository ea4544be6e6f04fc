/*
 * Encrypts and decrypts strings with AES under one of two keys: a static key made by hashing the
 * package name joined with a string resource, or a random 16-byte runtime key that is created once
 * and stored as Base64 in private shared preferences. Both public paths go through the private
 * encrypt helper, which turns plain text into Base64 cipher text and back again. Checked failures
 * are logged and returned as null. decodeRuntimeData reads the key that encodeRuntimeData stored,
 * so runtime data only decodes on the install that encoded it.
 */
package jp.f.dev.android.photomapviewer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import jp.f.dev.android.photomapviewer.R;

public final class EncryptionUtil {

    private static final String TAG = "EncryptionUtil";

    /**
     * Charset name for every string/byte conversion; the String-named overloads throw the checked
     * UnsupportedEncodingException, which is why the catch blocks exist.
     */
    private static final String STRING_FORMAT = "utf-8";

    private static final String ENCRYPTION_PREFERENCE = "encryption";

    /**
     * Preference key holding the Base64 text of the runtime key inside the "encryption"
     * preferences file.
     */
    private static final String ENCRYPTION_PREFERENCE_RUNTIME_KEY_KEY = "runtimeKey";


    /**
     * Inverse of encryptStatic in encrypt mode: takes Base64 cipher text made with the same static
     * key and returns the plain string, or null on failure.
     */
    public static String decodeStaticKey(Context context, String encodedStaticKey) {
        return encryptStatic(context, encodedStaticKey, Cipher.DECRYPT_MODE);
    }

    /**
     * This is symmetric key encryption, no cryptographically secure.
     * For obfuscation only.
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    @Nullable
    public static String encryptStatic(Context context, String dataToEncrypt, int mode) {
        try {
            // The key material depends only on the package name and a resource string, so every
            // call in the same app derives the same key.
            String keyOrigin = context.getPackageName() + context.getString(R.string.app_attribute);

            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] keyOriginBytes = keyOrigin.getBytes(STRING_FORMAT);
            // SHA-256 gives 32 bytes, which SecretKeySpec takes as a 256-bit AES key.
            byte[] key = sha256.digest(keyOriginBytes);

            return encrypt(dataToEncrypt, key, mode);
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e(TAG, "NoSuchAlgorithmException", e);
        } catch (UnsupportedEncodingException e) {
            android.util.Log.e(TAG, "UnsupportedEncodingException", e);
        }

        return null;
    }


    /**
     * Use dataToEncrypt as original text only when Encrypt.
     * When Cipher.DECRYPT_MODE, dataToEncrypt must be Base64 format.
     */
    @Nullable
    private static String encrypt(String dataToEncrypt, byte[] key, int mode) {

        // An invalid mode throws instead of returning null, so a wrong argument surfaces at the
        // caller.
        if (mode != Cipher.DECRYPT_MODE && mode != Cipher.ENCRYPT_MODE) {
            throw new IllegalArgumentException("unsupported mode");
        }

        try {
            byte[] bytesToEncrypt = null;
            if (mode == Cipher.ENCRYPT_MODE) {
                bytesToEncrypt = dataToEncrypt.getBytes(STRING_FORMAT);
            } else {
                // Expects the NO_WRAP Base64 text produced by the encrypt branch below.
                bytesToEncrypt = Base64.decode(dataToEncrypt, Base64.NO_WRAP);
            }

            SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
            // ECB uses no IV, so decryption needs only the key, and equal inputs under one key
            // give equal outputs. PKCS5 padding rounds up to 16-byte blocks: a 5-byte input
            // becomes 16 bytes, which is 24 Base64 characters.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            if (mode == Cipher.DECRYPT_MODE) {
                cipher.init(Cipher.DECRYPT_MODE, aesKey);
            } else {
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            }
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] encoded = cipher.doFinal(bytesToEncrypt);
                // NO_WRAP keeps the cipher text on one line with no trailing newline.
                byte[] encodedBase64 = Base64.encode(encoded, Base64.NO_WRAP);
                return new String(encodedBase64, STRING_FORMAT);
            } else {
                // A wrong key or altered data usually ends in BadPaddingException here, which is
                // logged and returned as null.
                byte[] decoded = cipher.doFinal(bytesToEncrypt);
                return new String(decoded, STRING_FORMAT);
            }
        } catch (NoSuchAlgorithmException e) {
            android.util.Log.e(TAG, "NoSuchAlgorithmException", e);
        } catch (NoSuchPaddingException e) {
            android.util.Log.e(TAG, "NoSuchPaddingException", e);
        } catch (InvalidKeyException e) {
            android.util.Log.e(TAG, "InvalidKeyException", e);
        } catch (IllegalBlockSizeException e) {
            android.util.Log.e(TAG, "IllegalBlockSizeException", e);
        } catch (BadPaddingException e) {
            android.util.Log.e(TAG, "BadPaddingException", e);
        } catch (UnsupportedEncodingException e) {
            android.util.Log.e(TAG, "UnsupportedEncodingException", e);
        }
        return null;
    }

    /**
     * FIXME if attacker can access runtime key via === ADB ===
     * MORE SECURE ?
     *
     * @return Base64 format runtime data
     */
    @Nullable
    public static String encodeRuntimeData(Context context, String dataToEncrypt) {
        try {
            // The same private preferences file and key that decodeRuntimeData reads.
            SharedPreferences sharedPreferences = context.getSharedPreferences(ENCRYPTION_PREFERENCE, Context.MODE_PRIVATE);
            String runtimeKey = sharedPreferences.getString(ENCRYPTION_PREFERENCE_RUNTIME_KEY_KEY, null);

            // Only the first call generates a key. Later calls reuse the stored one, so all
            // runtime data on an install shares a key until app data is cleared.
            if (runtimeKey == null) {
                SecureRandom secureRandom = new SecureRandom();
                // 16 random bytes give an AES-128 key.
                byte[] keyArray = new byte[16]; // 128bit
                secureRandom.nextBytes(keyArray);
                // DEFAULT adds a trailing newline. The DEFAULT decode below accepts it, so the
                // stored text round-trips to the same 16 bytes.
                byte[] encoded = Base64.encode(keyArray, Base64.DEFAULT);
                runtimeKey = new String(encoded, STRING_FORMAT);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(ENCRYPTION_PREFERENCE_RUNTIME_KEY_KEY, runtimeKey);
                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // following decodeRuntimeData in this process already sees the key.
                editor.apply();
            }

            byte[] runtimeKeyBytes = Base64.decode(runtimeKey, Base64.DEFAULT);
            return encrypt(dataToEncrypt, runtimeKeyBytes, Cipher.ENCRYPT_MODE);
        } catch (UnsupportedEncodingException e) {
            android.util.Log.e("TAG", "UnsupportedEncodingException", e);
        }
        return null;
    }


    /**
     * @param encodedData Base64 format runtime data
     */
    @Nullable
    public static String decodeRuntimeData(Context context, @Nullable String encodedData) {
        // A null input returns null without reading preferences.
        if (encodedData != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(ENCRYPTION_PREFERENCE, Context.MODE_PRIVATE);
            String runtimeKey = sharedPreferences.getString(ENCRYPTION_PREFERENCE_RUNTIME_KEY_KEY, null);


            byte[] runtimeKeyBytes = Base64.decode(runtimeKey, Base64.DEFAULT);
            return encrypt(encodedData, runtimeKeyBytes, Cipher.DECRYPT_MODE);
        }
        return null;
    }

}
