package app.core;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import keystore.AndroidKeyStoreProvider;

/**
 * Starts the app under Robolectric and hands each non-blank line of the file named by
 * -Drequests to its WebView as a link the page follows, printing the line and each script sent back.
 * Skipped by a plain test run: mvn -q test -Dtest=AppRunner -Drequests=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void run() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider()); // the device's part
        PageDriver page = new PageDriver();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("requests")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            page.follow(line.trim());
            for (String script; (script = page.nextScript(1000)) != null; ) {
                System.out.println("< " + script);
            }
        }
    }
}
