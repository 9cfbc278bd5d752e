package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Starts WebViewActivity as the app starts, and plays its page: follows links, takes the scripts sent back. */
public class PageDriver {
    public final WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    public final WebView webView = (WebView) activity.getWebView();

    /** Follows a link as the page would; true when the app takes it instead of the WebView. */
    public boolean follow(String url) {
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /** The next script sent to the page within the bound, or null. */
    public String nextScript(long millis) throws InterruptedException {
        ShadowWebView shadow = shadowOf(webView);
        String script = await(shadow::getLastEvaluatedJavascript, millis);
        ReflectionHelpers.setField(shadow, "lastEvaluatedJavascript", null);
        return script;
    }

    /** Follows a link and gives the script sent back for it. */
    public String answer(String url) throws InterruptedException {
        follow(url);
        return nextScript(5000);
    }

    /** Runs the main looper until the value is there or the bound has passed. */
    public static <T> T await(Supplier<T> value, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null || System.currentTimeMillis() > end) {
                return result;
            }
            Thread.sleep(10);
        }
    }
}
