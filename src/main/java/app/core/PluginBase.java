/*
 * The activity tells its plug-in once it is created and asks it about each url; true means the
 * plug-in took the url.
 */
package app.core;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public abstract class PluginBase {
    public abstract void onActivityCreated(Activity activity, boolean isRoot);

    public abstract boolean shouldOverrideUrlLoading(Activity activity, Uri uri, JSONObject params);
}
