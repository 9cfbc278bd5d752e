/*
 * Stores string values sent by web page requests in the SharedPreferences file
 * "user_preferences_backup". After every change it tells Android's BackupManager, so the system
 * can schedule a backup. handleRequest maps each "/persistent/" path to a set, get, delete or
 * clear. Each of these runs on the instance's single background thread, so requests run one at a
 * time in arrival order. Results go back to the page as JavaScript callbacks through
 * CallbackUtils.
 */
package app.storage;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class BackupPreferences {
    /**
     * One worker thread per instance runs queued work in submission order, so a get sent after a
     * set sees the new value.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final BackupManager backupManager;

    public BackupPreferences(Activity activity) {
        this.backupManager = new BackupManager(activity);
    }

    private void getValueAsync(Activity activity, String key, String statuscallback) {
        executor.execute(() -> readValue(activity, key, statuscallback));
    }

    private void removeValue(Activity activity, String key, String statuscallback) {
        PreferenceStore.removeValue(activity, "user_preferences_backup", key);
        CallbackUtils.sendStatusCallback(activity, statuscallback, "success");
        // Reads change nothing, so only writes, removals and clears call dataChanged; without it
        // the change would not be scheduled for backup.
        this.backupManager.dataChanged();
    }

    private void clearValues(Activity activity, String statuscallback) {
        PreferenceStore.clearValues(activity, "user_preferences_backup");
        CallbackUtils.sendStatusCallback(activity, statuscallback, "success");
        this.backupManager.dataChanged();
    }

    private static void readValue(Activity activity, String key, String statuscallback) {
        String value = PreferenceStore.getValue(activity, "user_preferences_backup", key, "");
        // A stored empty string counts the same as a missing key, because "" is also the default
        // passed above.
        if (TextUtils.isEmpty(value)) {
            CallbackUtils.sendStatusCallback(activity, statuscallback, "preference-not-found");
        } else {
            CallbackUtils.sendSuccessCallback(activity, statuscallback, value);
        }
    }

    private void writeValue(Activity activity, String key, String value, String statuscallback) {
        PreferenceStore.putValue(activity, "user_preferences_backup", key, value);
        this.backupManager.dataChanged();
        // Fire-and-forget writes carry no callback name, and this check skips building a reply for
        // them.
        if (!TextUtils.isEmpty(statuscallback)) {
            CallbackUtils.sendStatusCallback(activity, statuscallback, "success");
        }
    }

    private void writeValueAsync(Activity activity, String key, String value, String statuscallback) {
        executor.execute(() -> writeValue(activity, key, value, statuscallback));
    }

    public void deleteValue(Activity activity, String key, String statuscallback) {
        this.executor.execute(() -> removeValue(activity, key, statuscallback));
    }

    public void clearAllValues(Activity activity, String statuscallback) {
        this.executor.execute(() -> clearValues(activity, statuscallback));
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject obj) {
        if (uri != null && uri.getPath().contains("/persistent/")) {
            // The reply name is taken from "statuscallback", then "callback", then "", and an
            // empty name suppresses every reply.
            String callback = obj.optString("statuscallback", obj.optString("callback", ""));
            if ("/persistent/set".equals(uri.getPath())) {
                writeValueAsync(activity, obj.optString("key"), obj.optString("value"), callback);
            } else if ("/persistent/get".equals(uri.getPath())) {
                getValueAsync(activity, obj.optString("key"), callback);
            } else if ("/persistent/delete".equals(uri.getPath())) {
                deleteValue(activity, obj.optString("key"), callback);
            } else if ("/persistent/deleteAll".equals(uri.getPath())) {
                clearAllValues(activity, callback);
            }
        }
    }
}
