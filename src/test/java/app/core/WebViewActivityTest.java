/*
 * Starts WebViewActivity under Robolectric through PageDriver and checks that its WebView is the
 * content view. Only localpreferences urls with the median or gonative scheme reach the plug-in,
 * whether followed or passed to loadUrl. A second test turns off the shared AppConfig flag and
 * expects the request to be taken with no reply and an error logged.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The reply for a key never set in the session store: the callback name wrapped around a JSON
     * status.
     */
    private static final String NOT_FOUND = "cb({\"status\":\"preference-not-found\"});";

    @Test
    public void startsAndHandsItsRequestsToThePlugin() throws Exception {
        PageDriver page = new PageDriver();
        assertSame(page.webView, ((ViewGroup) page.activity.findViewById(android.R.id.content)).getChildAt(0));

        assertEquals(NOT_FOUND, page.answer("median://localpreferences/nonpersistent/get?key=k&callback=cb"));
        assertEquals(NOT_FOUND, page.answer("gonative://localpreferences/nonpersistent/get?key=k&callback=cb"));
        // The same host and path under https, and another host under median, are left to the
        // WebView.
        assertFalse(page.follow("https://localpreferences/nonpersistent/get?key=k&callback=cb"));
        assertFalse(page.follow("median://elsewhere/nonpersistent/get?key=k&callback=cb"));
        // Neither declined url may produce a script; the 300 ms bound keeps the wait short.
        assertNull(page.nextScript(300));

        page.activity.getWebView().loadUrl("median://localpreferences/nonpersistent/get?key=k&callback=cb");
        assertEquals(NOT_FOUND, page.nextScript(5000));
        // A declined url falls through to WebView.loadUrl, which the shadow records.
        page.activity.getWebView().loadUrl("https://example.com/");
        assertEquals("https://example.com/", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void aSwitchedOffDataStoreSwallowsRequestsAndLogsAnError() throws Exception {
        PageDriver page = new PageDriver();
        AppConfig config = AppConfig.getInstance(page.activity);
        // The flag lives on the one shared AppConfig, so finally sets it back.
        config.nativeDataStoreEnabled = false;
        try {
            assertTrue(page.follow("median://localpreferences/nonpersistent/get?key=k&callback=cb"));
            assertNull(page.nextScript(300));
            assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.type == Log.ERROR && log.msg.contains("disabled")));
        } finally {
            config.nativeDataStoreEnabled = true;
        }
    }
}
