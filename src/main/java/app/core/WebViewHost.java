/*
 * What the plug-in side needs from the page: load a url and run a script.
 */
package app.core;

public interface WebViewHost {
    void loadUrl(String url);

    void runJavascript(String script);
}
