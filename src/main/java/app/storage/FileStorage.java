/*
 * Saves, reads and deletes text files named by page requests, and replies through JavaScript
 * callbacks. handleRequest hands each "/filesystem/" path with a non-null JSON body to a worker on
 * the instance's single background thread. Each worker checks the filename, rewrites it with
 * sanitizeFileName and then picks a folder. On Android 9 and lower with external storage mounted,
 * that folder is a Documents subfolder named after the package; otherwise it is the app's internal
 * files folder. On those older versions storage permission is requested first; if it isn't yet
 * granted the worker stops, and the permission callback reloads the request URL so the whole
 * request runs again.
 */
package app.storage;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.JsCallbackBuilder;
import app.core.WebViewActivity;

public class FileStorage {
    private static final String logTag = "w0.n";
    /**
     * All file work runs on this one thread, so a read queued after a save sees the saved file.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private void deleteFileAsync(Activity activity, Uri uri, JSONObject obj) {
        this.executor.execute(() -> deleteFile(obj, activity, uri));
    }

    // Returns true only if the permission is already granted; once granted later, the request url is loaded again
    private boolean requestStoragePermission(final Activity activity, final String url, final String callback) {
        // This is an array so the anonymous callback can write to it, but that callback may run
        // later, after this method has already returned.
        final boolean[] hasPermission = {false};
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            CallbackUtils.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new PermissionCallback() {
                @Override
                public void onPermissionResult(String[] permissions, int[] grantResults) {
                    // An empty result array, which Android gives when the prompt is interrupted,
                    // counts as denied; with a null callback, as read and delete pass, the denial
                    // sends the page nothing.
                    if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        hasPermission[0] = false;
                        if (callback != null) {
                            try {
                                CallbackUtils.runScript(activity, JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("status", "permission-denied")));
                                return;
                            } catch (JSONException e) {
                                Log.d(logTag, "Error sending permission status to callback :- " + e.getMessage());
                                return;
                            }
                        }
                        return;
                    }
                    hasPermission[0] = true;
                    activity.runOnUiThread(new Runnable() {
                                     @Override
                                    public void run() {
                                        // The cast expects the activity to be a WebViewActivity.
                                        // Loading the original request URL sends it through the
                                        // plugin again, this time with permission.
                                        CallbackUtils.loadUrl(((WebViewActivity) activity).getWebView(), url);
                                    }
                                }
                    );
                }
            });
        } else {
            hasPermission[0] = true;
        }
        return hasPermission[0];
    }

    /**
     * Truncates to 255 characters, then turns every dot and space into an underscore, so "my
     * notes.txt" becomes "my_notes_txt". The same name always maps to the same file, which lets
     * read and delete find what save wrote.
     */
    private String sanitizeFileName(String filename) {
        String validFileName = filename;
        if (filename.length() > 255) {
            validFileName = filename.substring(0, 255);
        }
        if (validFileName.contains(".")) {
            validFileName = validFileName.replaceAll("\\.", "_");
        }
        if (validFileName.contains(" ")) {
            return validFileName.replaceAll(" ", "_");
        }
        return validFileName;
    }

    private void deleteFile(JSONObject parsedJson, Activity activity, Uri uri) {
        try {
            String filename = parsedJson.optString("filename");
            String callback = parsedJson.optString("statuscallback", parsedJson.optString("callback", ""));
            if (checkFileName(activity, filename, callback)) {
                filename = sanitizeFileName(filename);
                String filePath;
                if ("mounted".equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    // The request URL is passed so the whole delete can be replayed once
                    // permission is granted.
                    if (!requestStoragePermission(activity, uri.toString(), null)) {
                        return;
                    }
                    String externalPath = activity.getExternalFilesDir(null).getAbsolutePath();
                    // Cuts the app-specific external path at "Android/data" to reach the storage
                    // root, so "/storage/emulated/0/Android/data/pkg/files" becomes
                    // "/storage/emulated/0/Documents/" plus the package name; the path must
                    // contain that segment.
                    filePath = externalPath.substring(0, externalPath.indexOf("Android/data")) + "Documents" + File.separator
                            + activity.getPackageName();
                } else {
                    filePath = activity.getFilesDir().getAbsolutePath();
                }
                File file = new File(filePath);
                File mediaFile = new File(filePath, filename);
                // A missing folder is reported the same way as a missing file.
                if (!file.exists() || !mediaFile.exists()) {
                    CallbackUtils.runScript(activity, JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("status", "file-not-found")));
                    return;
                } else {
                    // The status follows File.delete: "success" if it returned true,
                    // "delete-error" otherwise.
                    CallbackUtils.runScript(activity, JsCallbackBuilder.createCallbackScript(callback, mediaFile.delete() ?
                            new JSONObject().put("status", "success") :
                            new JSONObject().put("status", "delete-error")));
                    return;
                }
            }
            return;
        } catch (JSONException e) {
            Log.d(logTag, "GoNative Delete file error: Caused by :- " + e.getMessage());
            return;
        }
    }

    private void readFile(JSONObject parsedJson, Activity activity, Uri uri) {
        String filename;
        StringBuilder builder;
        // Unlike save and delete, read takes its callback only from the "callback" field.
        String callback = parsedJson.optString("callback");
        try {
            filename = parsedJson.optString("filename");
            if (checkFileName(activity, filename, callback)) {
                filename = sanitizeFileName(filename);
                String filePath;
                if ("mounted".equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    if (!requestStoragePermission(activity, uri.toString(), null)) {
                        return;
                    }
                    String externalPath = activity.getExternalFilesDir(null).getAbsolutePath();
                    filePath = externalPath.substring(0, externalPath.indexOf("Android/data")) + "Documents" + File.separator
                            + activity.getPackageName();
                } else {
                    filePath = activity.getFilesDir().getAbsolutePath();
                }
                File file = new File(filePath);
                File mediaFile = new File(filePath, filename);
                if (!file.exists() || !mediaFile.exists()) {
                    CallbackUtils.runScript(activity, JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("status", "file-not-found")));
                    return;
                }
                Reader reader = new InputStreamReader(new FileInputStream(mediaFile), StandardCharsets.UTF_8);
                builder = new StringBuilder();
                // Reads one UTF-8 character at a time until read returns -1, then closes the
                // reader and sends the whole text as data with status "success".
                while (true) {
                    int readChar = reader.read();
                    if (readChar != -1) {
                        builder.append((char) readChar);
                    } else {
                        reader.close();
                        CallbackUtils.runScript(activity, JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("data", builder.toString()).put("status", "success")));
                        return;
                    }
                }
            }
            return;
        } catch (IOException e) {
            // Any IOException, such as a failed open or read, is reported as "read-error"; if even
            // that reply can't be built, script stays null and runScript does nothing with it.
            String script = null;
            try {
                script = JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("status", "read-error"));
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            CallbackUtils.runScript(activity, script);
            Log.d(logTag, "GoNative read preferences error:- Caused by: " + e.getMessage());
        } catch (JSONException e) {
            Log.d(logTag, "GoNative read preferences error: JSON Exception - Caused by: " + e.getMessage());
        }
    }

    private void writeFile(JSONObject parsedJson, Activity activity, Uri uri) {
        String callback = parsedJson.optString("statuscallback", parsedJson.optString("callback", ""));
        try {
            String filename = parsedJson.optString("filename");
            // Save requests permission before it checks the name, on every device with Android 9
            // or lower, even when storage isn't mounted. It passes its callback, so a denial
            // reaches the page as "permission-denied".
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (!requestStoragePermission(activity, uri.toString(), callback)) {
                    return;
                }
            }
            if (checkFileName(activity, filename, callback)) {
                filename = sanitizeFileName(filename);
                String data = parsedJson.optString("data");
                String filePath;
                if ("mounted".equals(Environment.getExternalStorageState()) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    String externalPath = activity.getExternalFilesDir(null).getAbsolutePath();
                    filePath = externalPath.substring(0, externalPath.indexOf("Android/data")) + "Documents" + File.separator
                            + activity.getPackageName();
                } else {
                    filePath = activity.getFilesDir().getAbsolutePath();
                }
                File file = new File(filePath);
                // On Android 9 and lower the target folder may not exist yet; mkdir makes only
                // that last folder, so its parent must already exist.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !file.exists()) {
                    file.mkdir();
                }
                File mediaFile = new File(filePath, filename);
                if (!mediaFile.exists()) {
                    // The FileOutputStream below truncates an existing file, so a save replaces
                    // the old content entirely.
                    mediaFile.createNewFile();
                }
                OutputStream fos = new FileOutputStream(mediaFile);
                fos.write(data.getBytes(StandardCharsets.UTF_8));
                fos.close();
                // With no callback name nothing is sent on success, and the failure path below
                // also skips empty names inside sendStatusCallback.
                if (!callback.isEmpty()) {
                    CallbackUtils.runScript(activity, JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("status", "success")));
                }
            }
        } catch (Exception e) {
            // Any failure here, whether from I/O, JSON or the path setup, is reported as
            // "write-error".
            Log.d(logTag, "GoNative Preferences error :- " + e.getMessage());
            CallbackUtils.sendStatusCallback(activity, callback, "write-error");
        }
    }

    private void readFileAsync(Activity activity, Uri uri, JSONObject obj) {
        this.executor.execute(() -> readFile(obj, activity, uri));
    }

    private void writeFileAsync(Activity activity, Uri uri, JSONObject obj) {
        this.executor.execute(() -> writeFile(obj, activity, uri));
    }

    private boolean checkFileName(Activity activity, String filename, String callback) {
        // The pattern needs at least one character, so an empty or missing filename (optString
        // gives "") fails with "filename-error". Slashes are rejected, so a name can't point into
        // another folder.
        if (!filename.matches("[-_. A-Za-z0-9]+")) {
            try {
                CallbackUtils.runScript(activity, JsCallbackBuilder.createCallbackScript(callback, new JSONObject().put("status", "filename-error")));
                return false;
            } catch (JSONException e) {
                Log.d(logTag, "GoNative Callback Error :- " + e.getMessage());
                return true;
            }
        }
        return true;
    }

    public void handleRequest(Activity activity, Uri uri, JSONObject obj) {
        // A null JSON body or an unknown "/filesystem/" path is ignored with no reply.
        if (uri != null && uri.getPath().contains("/filesystem/")) {
            if ("/filesystem/save".equals(uri.getPath()) && obj != null) {
                writeFileAsync(activity, uri, obj);
            } else if ("/filesystem/read".equals(uri.getPath()) && obj != null) {
                readFileAsync(activity, uri, obj);
            } else if ("/filesystem/delete".equals(uri.getPath()) && obj != null) {
                deleteFileAsync(activity, uri, obj);
            }
        }
    }
}
