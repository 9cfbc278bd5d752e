/*
 * Shows a WebView with JavaScript on and hands each url, whether followed by the page or passed to
 * loadUrl, to one LocalPreferencesPlugin. The WebView loads the url only when the plug-in declines
 * it. handleUrl packs the url's query fields into a JSON object of strings for the plug-in.
 * Permission results are passed on to CallbackUtils.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import app.storage.CallbackUtils;
import app.storage.LocalPreferencesPlugin;

public class WebViewActivity extends Activity {
    private final PluginBase plugin = new LocalPreferencesPlugin();
    private HostWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new HostWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning true keeps the WebView from loading the url itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        setContentView(webView);
        plugin.onActivityCreated(this, true);
    }

    public WebViewHost getWebView() {
        return webView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CallbackUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Hands the url to the plug-in, with the url's query fields; true when the plug-in takes it
    private boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        JSONObject params = new JSONObject();
        try {
            // getQueryParameterNames throws for opaque uris such as mailto:x, so those reach the
            // plug-in with empty params.
            if (uri.isHierarchical()) {
                // A repeated name keeps its first value: ?key=a&key=b gives {"key":"a"}.
                for (String name : uri.getQueryParameterNames()) {
                    params.put(name, uri.getQueryParameter(name));
                }
            }
        } catch (JSONException e) {
            Log.e("WebViewActivity", "handleUrl: JSON error ", e);
        }
        // The plug-in is still asked if putting a field failed, with the fields put before the
        // failure.
        return plugin.shouldOverrideUrlLoading(this, uri, params);
    }

    private class HostWebView extends WebView implements WebViewHost {
        HostWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            // Urls the plug-in takes never load, so a native request made through loadUrl acts
            // like a followed link.
            if (!handleUrl(url)) {
                super.loadUrl(url);
            }
        }

        @Override
        public void runJavascript(String script) {
            // The script's result is dropped because the callback is null.
            evaluateJavascript(script, null);
        }
    }
}
