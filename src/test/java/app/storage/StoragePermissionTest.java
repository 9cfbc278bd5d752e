/*
 * Runs the filesystem store as on SDK 28 with external storage mounted, where files go under
 * Documents/<package>. Each test follows a link and waits for the permission request with code
 * 199. It then answers that request as the system dialog would and checks the reply script and the
 * file on disk. The permission is denied again between requests, so each request must ask for it
 * again. A refusal must give permission-denied and leave no file.
 */
package app.storage;

import static app.storage.StoresTest.SUCCESS;
import static app.storage.StoresTest.URL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.core.PageDriver;

/** SDK 28 with storage mounted: files go to Documents/<package> once WRITE_EXTERNAL_STORAGE is granted. */
@RunWith(RobolectricTestRunner.class)
public class StoragePermissionTest {
    /**
     * The extra keys that the framework's permission-request intent uses for names and results;
     * the faked reply must use the same keys.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * This field is read when the test object is built, before start changes SDK_INT, so restore
     * puts the real value back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private PageDriver page;
    private File file;
    private Intent permissionRequest;

    @Before
    public void start() {
        page = new PageDriver();
        // SDK_INT is set after PageDriver has started the activity, so only the requests run as
        // SDK 28.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ShadowEnvironment.setExternalStorageState("mounted");
        String external = page.activity.getExternalFilesDir(null).getAbsolutePath();
        // Cuts the path at Android/data to get the storage root: /x/Android/data/pkg/files gives
        // /x/Documents.
        File documents = new File(external.substring(0, external.indexOf("Android/data")), "Documents");
        documents.mkdirs();
        // The test expects the name notes.txt to be stored on disk as notes_txt.
        file = new File(new File(documents, page.activity.getPackageName()), "notes_txt");
    }

    @After
    public void restore() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Follows the link and waits until the app asks for the permission. */
    private void ask(String url) throws Exception {
        page.follow(url);
        // await runs the main looper until the activity starts the permission intent. If 5 s pass
        // first, request is null and the next line fails.
        IntentForResult request = PageDriver.await(shadowOf(page.activity)::getNextStartedActivityForResult, 5000);
        assertEquals(199, request.requestCode);
        assertArrayEquals(new String[]{WRITE}, request.intent.getStringArrayExtra(NAMES));
        permissionRequest = request.intent;
    }

    /** Answers as the system's permission dialog does. */
    private void reply(boolean granted) {
        if (granted) {
            // The permission is granted in the shadow application before the result is delivered,
            // so it holds when the app goes on.
            shadowOf(page.activity.getApplication()).grantPermissions(WRITE);
        }
        shadowOf(page.activity).receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, new String[]{WRITE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{granted ? 0 : -1}));
    }

    @Test
    public void grantedPermissionCompletesTheRequests() throws Exception {
        ask(URL + "filesystem/save?filename=notes.txt&data=hi&callback=cb");
        // Nothing is written while the request waits for its answer.
        assertFalse(file.exists());
        reply(true);
        assertEquals(SUCCESS, page.nextScript(5000));
        assertEquals("hi", new String(Files.readAllBytes(file.toPath())));

        // The permission is revoked again, so the read has to ask for it itself.
        shadowOf(page.activity.getApplication()).denyPermissions(WRITE);
        ask(URL + "filesystem/read?filename=notes.txt&callback=cb");
        reply(true);
        assertEquals(StoresTest.data("hi"), page.nextScript(5000));

        shadowOf(page.activity.getApplication()).denyPermissions(WRITE);
        ask(URL + "filesystem/delete?filename=notes.txt&callback=cb");
        reply(true);
        assertEquals(SUCCESS, page.nextScript(5000));
        assertFalse(file.exists());
    }

    @Test
    public void refusedPermissionAnswersPermissionDenied() throws Exception {
        ask(URL + "filesystem/save?filename=notes.txt&data=hi&callback=cb");
        reply(false);
        assertEquals("cb({\"status\":\"permission-denied\"});", page.nextScript(5000));
        assertFalse(file.exists());
    }
}
