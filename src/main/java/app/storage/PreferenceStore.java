/*
 * Thin static wrappers over SharedPreferences files opened by name in private mode. Edits use
 * apply, which updates memory at once and writes to disk in the background, so a later getValue
 * already sees the change.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class PreferenceStore {
    public static void removeValue(Context context, String name, String key) {
        getPreferences(context, name).edit().remove(key).apply();
    }

    public static void clearValues(Context context, String name) {
        getPreferences(context, name).edit().clear().apply();
    }

    public static String getValue(Context context, String name, String key, String defaultValue) {
        return getPreferences(context, name).getString(key, defaultValue);
    }

    public static void putValue(Context context, String name, String key, String value) {
        getPreferences(context, name).edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
