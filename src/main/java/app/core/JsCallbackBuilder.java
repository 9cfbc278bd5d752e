/*
 * Builds a script that calls the named function with the object, e.g. cb({"status":"success"});.
 */
package app.core;

import org.json.JSONObject;

public abstract class JsCallbackBuilder {
    public static String createCallbackScript(String callback, JSONObject data) {
        return callback + "(" + data + ");";
    }
}
