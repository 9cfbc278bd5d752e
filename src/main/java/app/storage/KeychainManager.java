/*
 * Keeps string values encrypted in the SharedPreferences file "user_preferences_keychain", using
 * one AES key held in the Android Keystore under the alias "secret_key". A set encrypts the UTF-8
 * bytes and stores the ciphertext together with its IV. A get splits the stored text, decrypts it
 * and returns the plain string. encrypt and decrypt report through a CryptoCallback that runs on
 * the same thread before they return. Every request runs on the instance's single background
 * thread in arrival order.
 */
package app.storage;

import android.app.Activity;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONObject;

public class KeychainManager {
    private static final String logTag = "w0.c0";
    /**
     * Stays null if the keystore fails to load. Key lookups then fail inside loadSecretKey, which
     * returns null, so sets reply "write-error" and gets reply "read-error".
     */
    private KeyStore keyStore = null;
    private final Executor executor = Executors.newSingleThreadExecutor();

    public KeychainManager() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        } catch (Exception e) {
            Log.e(logTag, "CryptoManager: Error occurred while initializing KeyStore", e);
        }
    }

    private SecretKey createSecretKey() {
        Log.d(logTag, "createKey: Creating key");
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // Randomized encryption is required, so the cipher picks a fresh IV for each
            // encryption and the caller can't supply one; that is why the IV is stored with every
            // value.
            keyGenerator.init(new KeyGenParameterSpec.Builder("secret_key", KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(false)
                    .setRandomizedEncryptionRequired(true)
                    .build());
            return keyGenerator.generateKey();
        } catch (Exception e) {
            Log.e(logTag, "getKey: Error creating Secret key", e);
            return null;
        }
    }

    private void encrypt(byte[] data, CryptoCallback callback) {
        try {
            SecretKey secretKey = loadSecretKey();
            if (secretKey != null) {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                // getIV is read after init because it returns the IV the cipher generated for this
                // encryption.
                callback.onResult(true, cipher.doFinal(data), cipher.getIV(), null);
            } else {
                throw new Exception("Secret key is null");
            }
        } catch (Exception e) {
            callback.onResult(false, null, null, e);
        }
    }

    private void decrypt(byte[] data, byte[] iv, CryptoCallback callback) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            // CBC decryption needs the same IV that encrypted the value, which is why it is passed
            // in from storage.
            cipher.init(Cipher.DECRYPT_MODE, loadSecretKey(), new IvParameterSpec(iv));
            callback.onResult(true, cipher.doFinal(data), null, null);
        } catch (Exception e) {
            callback.onResult(false, null, null, e);
        }
    }

    private SecretKey loadSecretKey() {
        SecretKey secretKey = null;
        try {
            // All items share this one key, which is created the first time no entry exists.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) this.keyStore.getEntry("secret_key", null);
            if (entry != null) {
                secretKey = entry.getSecretKey();
            } else {
                secretKey = createSecretKey();
            }
        } catch (Exception e) {
            Log.e(logTag, "getKey: ", e);
        }
        return secretKey;
    }

    public void deleteKeychainItem(Activity activity, String key, String callback) {
        this.executor.execute(() -> removeItem(activity, key, callback));
    }

    private static void removeItem(Activity activity, String key, String callback) {
        // delete and deleteAll always reply "success", even for a missing key, and leave the
        // Keystore key in place.
        PreferenceStore.removeValue(activity, "user_preferences_keychain", key);
        CallbackUtils.sendStatusCallback(activity, callback, "success");
    }

    public void clearKeychain(Activity activity, String callback) {
        this.executor.execute(() -> clearKeychainItems(activity, callback));
    }

    private static void clearKeychainItems(Activity activity, String callback) {
        PreferenceStore.clearValues(activity, "user_preferences_keychain");
        CallbackUtils.sendStatusCallback(activity, callback, "success");
    }

    public void getKeychainItem(Activity activity, String key, String callback) {
        this.executor.execute(() -> readItem(activity, key, callback));
    }

    private void readItem(Activity activity, String key, String callback) {
        String value = PreferenceStore.getValue(activity, "user_preferences_keychain", key, "");
        if (TextUtils.isEmpty(value)) {
            CallbackUtils.sendStatusCallback(activity, callback, "preference-not-found");
            return;
        }
        // Stored as "<ciphertext>.<iv>", both Base64 encoded
        String[] split = value.split("\\.");
        // Base64 never produces a dot, so the dot separates the two parts cleanly; a value with no
        // dot gives one part and a "read-error" reply.
        if (split.length < 2) {
            CallbackUtils.sendStatusCallback(activity, callback, "read-error");
            return;
        }
        decrypt(Base64.decode(split[0], Base64.DEFAULT), Base64.decode(split[1], Base64.DEFAULT), (succeeded, data, iv, exception) -> reportReadResult(activity, callback, succeeded, data, iv, exception));
    }

    private static void reportReadResult(Activity activity, String callback, boolean succeeded, byte[] data, byte[] iv, Exception exception) {
        if (!succeeded) {
            Log.e(logTag, "get: ", exception);
            CallbackUtils.sendStatusCallback(activity, callback, "read-error");
            return;
        }
        // Decoded as UTF-8 to match how writeItem encoded the value.
        CallbackUtils.sendSuccessCallback(activity, callback, new String(data, StandardCharsets.UTF_8));
    }

    private void writeItem(String value, Activity activity, String key, String callback) {
        // If encryption fails nothing is stored, and reportWriteResult only replies "write-error".
        encrypt(value.getBytes(StandardCharsets.UTF_8), (succeeded, data, iv, exception) -> reportWriteResult(activity, key, callback, succeeded, data, iv, exception));
    }

    public void setKeychainItem(Activity activity, String key, String value, String callback) {
        this.executor.execute(() -> writeItem(value, activity, key, callback));
    }

    private static void reportWriteResult(Activity activity, String key, String callback, boolean succeeded, byte[] data, byte[] iv, Exception exception) {
        if (!succeeded) {
            Log.e(logTag, "KeychainManager.set: ", exception);
            CallbackUtils.sendStatusCallback(activity, callback, "write-error");
            return;
        }
        // NO_WRAP keeps each Base64 part on one line, so ciphertext "q1w=" with IV "a2b=" is
        // stored as "q1w=.a2b="; any earlier value under the key is replaced.
        PreferenceStore.putValue(activity, "user_preferences_keychain", key, Base64.encodeToString(data, Base64.NO_WRAP) + "." + Base64.encodeToString(iv, Base64.NO_WRAP));
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        CallbackUtils.sendStatusCallback(activity, callback, "success");
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject obj) {
        if (uri != null && uri.getPath().contains("/keychain/")) {
            // The reply name comes from "statuscallback", then "callback", then ""; unknown
            // "/keychain/" paths get no reply.
            String callback = obj.optString("statuscallback", obj.optString("callback", ""));
            if ("/keychain/set".equals(uri.getPath())) {
                setKeychainItem(activity, obj.optString("key"), obj.optString("value"), callback);
            } else if ("/keychain/get".equals(uri.getPath())) {
                getKeychainItem(activity, obj.optString("key"), callback);
            } else if ("/keychain/delete".equals(uri.getPath())) {
                deleteKeychainItem(activity, obj.optString("key"), callback);
            } else if ("/keychain/deleteAll".equals(uri.getPath())) {
                clearKeychain(activity, callback);
            }
        }
    }

    /**
     * Reports the result of an encrypt or decrypt: output and iv on success (iv is null after
     * decryption), exception on failure.
     */
    interface CryptoCallback {
        void onResult(boolean succeeded, byte[] output, byte[] iv, Exception exception);
    }
}
