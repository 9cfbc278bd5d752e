/*
 * Helpers for reaching the page's WebView and for runtime permission requests. Scripts are posted
 * to the UI thread and run only when the activity is a WebViewActivity. Callback replies are built
 * by JsCallbackBuilder from a JSON object holding a status and sometimes data, and are skipped
 * when no callback name is given. Permission requests that need a system prompt are queued in a
 * shared static list under request code 199 and drained by onRequestPermissionsResult.
 */
package app.storage;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.JsCallbackBuilder;
import app.core.WebViewActivity;
import app.core.WebViewHost;

public abstract class CallbackUtils {
    /**
     * Shared by all callers; each entry waits for the next result with code 199, whichever
     * permissions it asked for.
     */
    private static ArrayList<PendingPermissionRequest> pendingRequests = new ArrayList<PendingPermissionRequest>();

    private static void runScriptOnActivity(Activity activity, String script) {
        if (activity instanceof WebViewActivity) {
            evaluateScript(((WebViewActivity) activity).getWebView(), script);
        }
    }

    public static void loadUrl(WebViewHost webViewHost, String url) {
        if (url != null && webViewHost != null) {
            webViewHost.loadUrl(url);
        }
    }

    public static void evaluateScript(WebViewHost webViewHost, String script) {
        if (script != null && webViewHost != null) {
            webViewHost.runJavascript(script);
        }
    }

    public static void runScript(Activity activity, String script) {
        // WebView calls must happen on the UI thread, while the storage classes call this from
        // background executors.
        activity.runOnUiThread(() -> runScriptOnActivity(activity, script));
    }

    public static void requestPermissions(Activity activity, String[] permissions,
                                          PermissionCallback callback) {
        // An empty permissions array leaves this true, so the callback gets empty arrays at once.
        boolean isAllGranted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                break;
            }
        }

        if (isAllGranted) {
            if (callback != null) {
                // No prompt is needed, so the callback runs synchronously with every permission
                // reported as granted.
                int[] grantResults = new int[permissions.length];
                for (int i = 0; i < grantResults.length; i++) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }
                callback.onPermissionResult(permissions, grantResults);
            }
        } else {
            if (callback != null) {
                pendingRequests.add(new PendingPermissionRequest(permissions, callback));
            }

            // The prompt is shown even when callback is null, but then no one learns the outcome.
            ActivityCompat.requestPermissions(activity, permissions, 199);
        }
    }

    // Hands the answer to request 199 on to each pending callback, once
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 199) {
            return;
        }
        // The list is copied and cleared before the callbacks run, so a callback that requests
        // again is queued for the next result rather than answered by this one.
        ArrayList<PendingPermissionRequest> requests = new ArrayList<PendingPermissionRequest>(pendingRequests);
        pendingRequests.clear();
        for (PendingPermissionRequest request : requests) {
            request.callback.onPermissionResult(permissions, grantResults);
        }
    }

    public static void sendSuccessCallback(Activity activity, String callback, String data) {
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        try {
            runScript(activity, JsCallbackBuilder.createCallbackScript(callback,
                    new JSONObject().put("data", data).put("status", "success")
            ));
        } catch (JSONException e) {
            Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
        }
    }

    public static void sendStatusCallback(Activity activity, String callback, String status) {
        if (TextUtils.isEmpty(callback)) {
            return;
        }
        try {
            runScript(activity, JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("status", status)));
        } catch (JSONException e) {
            Log.e("LocalSettings", "runStatusCallback: JSON error ", e);
        }
    }
}
