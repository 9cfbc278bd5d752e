/*
 * Reads appConfig.json from the app's assets on the first getInstance call and returns that one
 * instance from then on, whatever context later calls pass. nativeDataStoreEnabled stays false if
 * the file is missing or malformed, or if it lacks the key, and it can still be set afterwards.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

public class AppConfig {
    private static AppConfig instance;
    public boolean nativeDataStoreEnabled;

    private AppConfig(Context context) {
        try (InputStream in = context.getAssets().open("appConfig.json")) {
            // The \\A delimiter makes next() return the whole stream as one token.
            JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            nativeDataStoreEnabled = json.optBoolean("nativeDataStoreEnabled", false);
        } catch (Exception e) {
            Log.e("AppConfig", "Error reading appConfig.json", e);
        }
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
        }
        return instance;
    }
}
