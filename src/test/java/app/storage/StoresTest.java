/*
 * Runs the nonpersistent, persistent and filesystem stores end to end through PageDriver and
 * compares each reply with the exact script text. KeychainTest and StoragePermissionTest also use
 * its constants and assertStoreWorks. The persistent test also counts backup notifications and
 * checks that its keys stay out of the session store.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.PageDriver;

@RunWith(RobolectricTestRunner.class)
public class StoresTest {
    static final String URL = "median://localpreferences/";
    static final String SUCCESS = "cb({\"status\":\"success\"});";
    static final String NOT_FOUND = "cb({\"status\":\"preference-not-found\"});";

    static String data(String value) {
        // The exact text puts data before status: data("one") gives
        // cb({"data":"one","status":"success"});.
        return "cb({\"data\":\"" + value + "\",\"status\":\"success\"});";
    }

    /** set, get, delete and deleteAll of several keys in one store; the callback given either way. */
    static void assertStoreWorks(PageDriver page, String store) throws Exception {
        String url = URL + store + "/";
        // statuscallback and callback both name the reply function, so the calls mix them.
        assertEquals(SUCCESS, page.answer(url + "set?key=a&value=one&statuscallback=cb"));
        assertEquals(SUCCESS, page.answer(url + "set?key=b&value=two&callback=cb"));
        assertEquals(data("one"), page.answer(url + "get?key=a&callback=cb"));
        assertEquals(data("two"), page.answer(url + "get?key=b&statuscallback=cb"));
        // A key never set gives preference-not-found, the same as the key deleted below.
        assertEquals(NOT_FOUND, page.answer(url + "get?key=never&callback=cb"));
        assertEquals(SUCCESS, page.answer(url + "delete?key=a&callback=cb"));
        assertEquals(NOT_FOUND, page.answer(url + "get?key=a&callback=cb"));
        assertEquals(data("two"), page.answer(url + "get?key=b&callback=cb"));
        // deleteAll clears b, the only key left.
        assertEquals(SUCCESS, page.answer(url + "deleteAll?callback=cb"));
        assertEquals(NOT_FOUND, page.answer(url + "get?key=b&callback=cb"));
    }

    @Test
    public void sessionStoreKeepsValuesUntilDeleted() throws Exception {
        assertStoreWorks(new PageDriver(), "nonpersistent");
    }

    @Test
    public void backedUpStoreKeepsItsOwnValuesAndTellsTheBackupOfEachChange() throws Exception {
        PageDriver page = new PageDriver();
        assertStoreWorks(page, "persistent");
        // Four changes: two sets, one delete and one deleteAll; gets do not notify the backup.
        assertEquals(4, shadowOf(new BackupManager(page.activity)).getDataChangedCount());

        page.answer(URL + "persistent/set?key=own&value=x&callback=cb");
        // A key set in persistent is not visible through nonpersistent.
        assertEquals(NOT_FOUND, page.answer(URL + "nonpersistent/get?key=own&callback=cb"));
    }

    @Test
    public void filesAreSavedReadAndDeletedInTheFilesFolder() throws Exception {
        PageDriver page = new PageDriver();
        String url = URL + "filesystem/";
        // getQueryParameter decodes %20, so the file holds "first note".
        assertEquals(SUCCESS, page.answer(url + "save?filename=notes.txt&data=first%20note&statuscallback=cb"));
        // With one regular file in getFilesDir, the save made exactly one file, whatever its name.
        File[] saved = page.activity.getFilesDir().listFiles(File::isFile);
        assertEquals(1, saved.length);
        assertEquals("first note", new String(Files.readAllBytes(saved[0].toPath())));
        assertEquals(data("first note"), page.answer(url + "read?filename=notes.txt&callback=cb"));
        // %C3%A9 is é in UTF-8, so this checks that non-ASCII text survives a save and a read.
        assertEquals(SUCCESS, page.answer(url + "save?filename=summer&data=%C3%A9t%C3%A9&callback=cb"));
        assertEquals(data("\u00e9t\u00e9"), page.answer(url + "read?filename=summer&callback=cb"));
        assertEquals("cb({\"status\":\"file-not-found\"});", page.answer(url + "read?filename=other&callback=cb"));
        // A name containing .. is refused with filename-error.
        assertEquals("cb({\"status\":\"filename-error\"});", page.answer(url + "save?filename=../x&data=y&callback=cb"));
        assertEquals(SUCCESS, page.answer(url + "delete?filename=notes.txt&callback=cb"));
        assertEquals("cb({\"status\":\"file-not-found\"});", page.answer(url + "read?filename=notes.txt&callback=cb"));
    }
}
