/*
 * Checks the keychain store through the page. It runs the shared set, get and delete cycle and
 * checks that stored values are not the plain text. A stored value that does not decrypt must read
 * as read-error, and SDK 22 must get not-supported. Each test first installs a fresh
 * AndroidKeyStoreProvider.
 */
package app.storage;

import static app.storage.StoresTest.URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.security.Security;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.core.PageDriver;
import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class KeychainTest {
    private static final String READ_ERROR = "cb({\"status\":\"read-error\"});";
    private PageDriver page;

    @Before
    public void start() {
        // addProvider does nothing when a provider of that name is already installed, so the
        // earlier one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider()); // the device's part
        page = new PageDriver();
    }

    private String stored(String key) {
        // Reads the raw stored string from the keychain preference file, with "" as the given
        // default.
        return PreferenceStore.getValue(page.activity, "user_preferences_keychain", key, "");
    }

    @Test
    public void keychainKeepsValuesEncrypted() throws Exception {
        StoresTest.assertStoreWorks(page, "keychain");

        page.answer(URL + "keychain/set?key=pin&value=1234&callback=cb");
        // The stored form is Base64 text, a dot, then 24 Base64 characters, the length of 16
        // encoded bytes with padding.
        assertTrue(stored("pin").matches("[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]{24}"));
        assertFalse(stored("pin").contains("1234"));
    }

    @Test
    public void aStoredValueThatDoesNotDecryptIsAReadError() throws Exception {
        // Both a two-part value and one with no dot must give read-error, not an exception.
        PreferenceStore.putValue(page.activity, "user_preferences_keychain", "bad", "AAAA.AAAA");
        assertEquals(READ_ERROR, page.answer(URL + "keychain/get?key=bad&callback=cb"));
        PreferenceStore.putValue(page.activity, "user_preferences_keychain", "bad", "AAAA");
        assertEquals(READ_ERROR, page.answer(URL + "keychain/get?key=bad&callback=cb"));
    }

    @Test
    public void keychainIsNotSupportedBelowSdk23() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection for the whole process, so finally restores it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertEquals("cb({\"status\":\"not-supported\"});", page.answer(URL + "keychain/get?key=a&callback=cb"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
