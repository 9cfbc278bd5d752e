/*
 * Plugin entry point that catches page navigations to the "localpreferences" host under either of
 * its two custom schemes. It routes them by path to one of four stores: keychain, nonpersistent,
 * persistent or filesystem. The stores are static, so one set serves every instance, and
 * onActivityCreated rebuilds them.
 */
package app.storage;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import org.json.JSONObject;

import app.core.AppConfig;
import app.core.PluginBase;

public class LocalPreferencesPlugin extends PluginBase {
    private static final String logTag = "o";
    private static BackupPreferences backupStore;
    private static FileStorage fileStore;
    private static KeychainManager keychainStore;
    private static NonpersistentStore nonpersistentStore;

    @Override
    public void onActivityCreated(Activity activity, boolean isRoot) {
        nonpersistentStore = new NonpersistentStore();
        backupStore = new BackupPreferences(activity);
        fileStore = new FileStorage();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The keychain needs KeyGenParameterSpec, which exists from Android 6.0 (API 23); on
            // older devices it stays null.
            keychainStore = new KeychainManager();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(Activity activity, Uri uri, JSONObject obj) {
        AppConfig appConfig = AppConfig.getInstance(activity);
        if (!"median".equals(uri.getScheme()) && !"gonative".equals(uri.getScheme())) {
            return false;
        }
        if (!"localpreferences".equals(uri.getHost())) {
            return false;
        }
        if (appConfig.nativeDataStoreEnabled) {
            routeRequest(activity, uri, obj);
            return true;
        }
        Log.e(logTag, "shouldOverrideUrlLoading: Native data store plugin disabled");
        // Still true when the store is disabled, so the URL is consumed and not loaded, but the
        // page gets no reply.
        return true;
    }

    protected void routeRequest(Activity activity, Uri uri, JSONObject obj) {
        // A path that matches none of the four segments is consumed without any reply.
        if (uri.getPath().contains("/keychain/")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && keychainStore != null) {
                keychainStore.handleRequest(activity, uri, obj);
                return;
            } else {
                // Keychain requests that can't be served reply "not-supported" rather than being
                // dropped.
                CallbackUtils.sendStatusCallback(activity, obj.optString("statuscallback", obj.optString("callback", "")), "not-supported");
                return;
            }
        } else if (uri.getPath().contains("/nonpersistent/")) {
            nonpersistentStore.handleRequest(activity, uri, obj);
        } else if (uri.getPath().contains("/persistent/")) {
            backupStore.handleRequest(activity, uri, obj);
        } else if (uri.getPath().contains("/filesystem/")) {
            fileStore.handleRequest(activity, uri, obj);
        }
    }
}
