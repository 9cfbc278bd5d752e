/*
 * Uses the same key-value protocol as the persistent store, but under "/nonpersistent/" paths and
 * the SharedPreferences file "user_preferences", and it never notifies the backup manager. Each
 * request is queued on the instance's single background thread, so operations run in arrival
 * order. The outcome is sent back as a JavaScript callback.
 */
package app.storage;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class NonpersistentStore {
    private final Executor executor = Executors.newSingleThreadExecutor();

    public void deleteValue(Activity activity, String key, String callback) {
        this.executor.execute(() -> removeValue(activity, key, callback));
    }

    private static void removeValue(Activity activity, String key, String callback) {
        PreferenceStore.removeValue(activity, "user_preferences", key);
        // Reports "success" without checking whether the key existed.
        CallbackUtils.sendStatusCallback(activity, callback, "success");
    }

    public void clearAllValues(Activity activity, String callback) {
        this.executor.execute(() -> clearValues(activity, callback));
    }

    private static void clearValues(Activity activity, String callback) {
        PreferenceStore.clearValues(activity, "user_preferences");
        CallbackUtils.sendStatusCallback(activity, callback, "success");
    }

    private void getValueAsync(Activity activity, String key, String statuscallback) {
        this.executor.execute(() -> readValue(activity, key, statuscallback));
    }

    private static void readValue(Activity activity, String key, String statuscallback) {
        String value = PreferenceStore.getValue(activity, "user_preferences", key, "");
        // An empty stored string and a missing key both give "preference-not-found", since "" is
        // the default.
        if (TextUtils.isEmpty(value)) {
            CallbackUtils.sendStatusCallback(activity, statuscallback, "preference-not-found");
        } else {
            CallbackUtils.sendSuccessCallback(activity, statuscallback, value);
        }
    }

    private void writeValueAsync(Activity activity, String key, String value, String statuscallback) {
        this.executor.execute(() -> writeValue(activity, key, value, statuscallback));
    }

    private static void writeValue(Activity activity, String key, String value, String statuscallback) {
        // Storing under an existing key overwrites it. The in-memory value updates at once, so a
        // queued get sees it even before the disk write finishes.
        PreferenceStore.putValue(activity, "user_preferences", key, value);
        if (!TextUtils.isEmpty(statuscallback)) {
            CallbackUtils.sendStatusCallback(activity, statuscallback, "success");
        }
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject obj) {
        if (uri != null && uri.getPath().contains("/nonpersistent/")) {
            // The reply name comes from "statuscallback", then "callback", then "", and an empty
            // name silences every reply; paths other than the four listed get none.
            String callback = obj.optString("statuscallback", obj.optString("callback", ""));
            if ("/nonpersistent/set".equals(uri.getPath())) {
                writeValueAsync(activity, obj.optString("key"), obj.optString("value"), callback);
            } else if ("/nonpersistent/get".equals(uri.getPath())) {
                getValueAsync(activity, obj.optString("key"), callback);
            } else if ("/nonpersistent/delete".equals(uri.getPath())) {
                deleteValue(activity, obj.optString("key"), callback);
            } else if ("/nonpersistent/deleteAll".equals(uri.getPath())) {
                clearAllValues(activity, callback);
            }
        }
    }
}
