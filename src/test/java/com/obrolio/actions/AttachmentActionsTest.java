/*
 * Checks the attachment actions of a configured screen end to end. A server holding one entry with
 * a PNG attachment is started, and the app is deployed and signed in with replication pointed at
 * it. The tests then drive link, fetch, rename, store and open through the screen's buttons.
 * Fetching finishes asynchronously, so fetch polls the main looper until the media widget has a
 * path or the store's failure line is logged. The shared state is the media widget's stored path
 * list, which each action reads and replaces in turn, and the forms database, which dropDatabase
 * deletes after each test.
 */
package com.obrolio.actions;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.MediaAddress;
import com.obrolio.server.SignIn;
import com.obrolio.server.SyncGateway;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnMediaAction;
import com.talrovik.ag.storage.api.service.FileService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/**
 * An entry's attachment on the server the entries replicate with (npm's pouchdb-server on loopback,
 * as in ReplicationJobTest) fetched into the media widget of the screen "files" (the test set "forms",
 * src/test/resources/forms/forms with actions/attachments over it), renamed, stored and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentActionsTest {

    @Rule
    public final SignIn signIn = new SignIn();

    /**
     * The gateway is started per test in startServerAndSignIn, and its URL is handed to the user's
     * replication details.
     */
    @Rule
    public final SyncGateway gateway = new SyncGateway();

    private String url;
    private LayoutActivity activity;
    private byte[] photo;

    @Before
    public void startServerAndSignIn() throws Exception {
        // start returns the base URL of the started database, which is used both for the user's
        // replication and for the link check.
        url = gateway.start("forms");
        // the entry e1 with its photo
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A 40 by 30 solid blue PNG gives a small, known byte array to compare the fetched and
        // stored files against byte for byte.
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        photo = png.toByteArray();
        // Creating the entry first yields its revision, which the attachment upload then needs as
        // its rev query parameter.
        Map<?, ?> entry = ObrolioLauncherApplication.config.readValue(gateway.send("PUT", "/e1", "{\"name\":\"Ada\"}"), Map.class);
        // Uploads the PNG bytes with an image/png content type as attachment photo.png of e1.
        gateway.send("PUT", "/e1/photo.png?rev=" + entry.get("rev"), "image/png", photo);

        // The user is added with replication details naming the server URL and a session cookie,
        // so the app's attachment calls go to this server.
        signIn.addUser("{'userId':1,'userName':'ada','password':'pw','company':'acme',"
                + "'replicationDetails':{'url':'" + url + "','replicationCookies':{'SyncGatewaySession':'s1'}}}");
        StartActivityTest.deploy("/forms/forms", "forms");
        StartActivityTest.deploy("/actions/attachments", "forms");
        activity = StartActivityTest.start(StartActivityTest.launchIntent("forms"));
        signIn.as(activity, "ada", "pw");
    }

    @After
    public void dropDatabase() throws Exception {
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").delete();
    }

    /**
     * Returns the widget with id photo; its stored path list shows the results of fetch, rename
     * and store.
     */
    private GnMediaAction media() {
        return (GnMediaAction) view(activity, "photo");
    }

    /**
     * Clicks "fetch" and runs the main looper until the download has ended (its answer or its log line).
     */
    private void fetch(String entryId, String name) throws InterruptedException {
        type(activity, "entryId", entryId);
        type(activity, "attachmentName", name);
        click(activity, "fetch");
        // Polls at most 100 times, 50 ms apart (about 5 s), and stops as soon as a path appears or
        // the failure line is logged. On timeout it returns quietly and leaves the failure to the
        // assertions.
        for (int i = 0; i < 100 && media().getStoredPaths().getMediaAddress().isEmpty() && !logged("No input stream"); i++) {
            Thread.sleep(50);
            // idle runs the tasks the download posted back to the main looper, so the widget can
            // change within the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Scans every line ShadowLog has captured so far for a substring. The log is not cleared here,
     * so earlier lines of the same test also count.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anAttachmentIsFetchedIntoTheMediaWidgetRenamedStoredAndOpened() throws Exception {
        type(activity, "entryId", "e1");
        type(activity, "attachmentName", "photo.png");
        click(activity, "link");
        // link builds the attachment's URL from the server URL, entry id and attachment name
        // joined by slashes, for example url/e1/photo.png.
        assertEquals(url + "/e1/photo.png", ((TextView) view(activity, "url")).getText().toString());

        fetch("e1", "photo.png");
        // The fetched file keeps the attachment's name and holds the uploaded bytes unchanged.
        MediaAddress fetched = media().getStoredPaths().getMediaAddress().get(0);
        File file = new File(fetched.getMediaAddress());
        assertEquals("photo.png", file.getName());
        assertArrayEquals(photo, FileUtils.readFileToByteArray(file));

        type(activity, "newName", "receipt.png");
        click(activity, "rename");
        MediaAddress renamed = media().getStoredPaths().getMediaAddress().get(0);
        // Rename replaces the stored path with the new name in the same folder, flags it as
        // renamed and removes the old file.
        assertEquals(new File(file.getParentFile(), "receipt.png").getAbsolutePath(), renamed.getMediaAddress());
        assertTrue(renamed.isFileRenamed());
        assertFalse(file.exists());

        // the album table, as the server replicates it, has a pictures column
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").getDocument("album").putProperties(
                ObrolioLauncherApplication.config.readValue("{\"$type\":\"table\",\"name\":\"album\",\"appId\":\"forms\",\"columns\":"
                        + "[{\"id\":\"photo\",\"name\":\"photo\",\"field\":\"photo\",\"dataTypeDefinitionId\":\"pictures\",\"settings\":{}}]}", Map.class));
        click(activity, "store");
        // store records a file id on the widget's path. The file service then gives, for that id,
        // the container's name, its owning row e1 and the same bytes.
        String fileId = media().getStoredPaths().getMediaAddress().get(0).getFileInfo().getId();
        FileService files = StorageManager.getInstance().getFileStorage("forms");
        assertEquals("receipt.png", files.getFileContainerById(fileId).getFileName());
        assertEquals("e1", files.getFileContainerById(fileId).getFileOwner().getRowId());
        assertArrayEquals(photo, IOUtils.toByteArray(files.getFileById("e1", fileId)));

        click(activity, "open");
        // open starts a view intent with type image/png and a URI whose authority is
        // com.obrolio.files.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("image/png", opened.getType());
        assertEquals("com.obrolio.files", opened.getData().getAuthority());
    }

    @Test
    public void aMissingAttachmentLeavesTheWidgetEmptyWithTheStoresMessage() throws Exception {
        // For a missing attachment, fetch stops on the logged message instead of a path, so it
        // returns once that line appears.
        fetch("e1", "missing.png");
        assertTrue(media().getStoredPaths().getMediaAddress().isEmpty());
        assertTrue(logged("No input stream available for attachment ID missing.png in Document e1"));
    }
}
