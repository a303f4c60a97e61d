/*
 * Tests the storage layer on Couchbase Lite under Robolectric for the set stock. Before each test
 * the set is deployed and launched, the user signs in, and the item table is written into the
 * stock database unless it is already there. That gives the Table each write names. Tests write
 * through StorageManager inside and outside transaction mode and read back through the app's views
 * with itemsIn, skusIn and idOf. Others check the databases and views that were set up, a
 * configuration set deployed from a zip attached in the system database, and a picture stored with
 * its entry.
 */
package com.obrolio.storage.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.server.Await;
import com.obrolio.server.SignIn;
import com.obrolio.storage.ConfigSetDeployer;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage2.AppFiles;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.stream.FileAttachmentSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Couchbase Lite storage of the test configuration set "stock" (src/test/resources/stock).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    /**
     * The item table's description, passed to every insert and update.
     */
    private Table item;

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'Ann','password':'pw','company':'acme'}");

    @Before
    public void startStock() throws Exception {
        StartActivityTest.deploy("/stock/stock", "stock");
        LayoutActivity layout = StartActivityTest.start(StartActivityTest.launchIntent("stock"));
        // Ann signs in on the app's sign-in screen
        signIn.as(layout, "Ann", "pw");
        // Waits until the screen has a current user, so the sign-in has finished before any
        // writes.
        Await.until(() -> layout.getCurrentUser() != null);
        // the item table as the server replicates it into the app's database
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                StorageJobsTest.class.getResource("/stock/item-table.json"), Map.class);
        // The database can keep the table document from an earlier test, so it is written only
        // when missing.
        if (StorageManager.getInstance().getDatabaseManager().getDatabase("stock").getExistingDocument("item") == null)
            StorageManager.getInstance().getDatabaseManager().getDatabase("stock").getDocument("item").putProperties(table);
        item = StorageManager.getInstance().getTable("item");
    }

    private static Map<String, Object> item(String sku, String city) {
        Map<String, Object> values = new HashMap<>();
        values.put("sku", sku);
        values.put("city", city);
        return values;
    }

    /**
     * The rows of the city's items in sku order, through the app's query byCity; the empty last
     * key leaves the sku open (the end key's high sentinel).
     */
    private static List<Map<String, GnValue>> itemsIn(String city) {
        // Arguments: the database and table, the view byCity, the key list, and SORT as the order.
        return StorageManager.getInstance().query("stock", "item", null, "byCity",
                new ArrayList<Object>(Arrays.asList("item", city, "")), null, "SORT", 0, false, null).getRows();
    }

    private static String text(Map<String, GnValue> row, String column) {
        // Expects the column to hold a DtText.
        return ((DtText) row.get(column).getValue()).getText();
    }

    private static List<String> skusIn(String city) {
        List<String> skus = new ArrayList<>();
        for (Map<String, GnValue> row : itemsIn(city)) {
            skus.add(text(row, "sku"));
        }
        return skus;
    }

    /**
     * Searches the city's rows one by one; the result is null when no row has the sku.
     */
    private static String idOf(String city, String sku) {
        for (Map<String, GnValue> row : itemsIn(city)) {
            if (sku.equals(text(row, "sku"))) {
                return text(row, "_id");
            }
        }
        return null;
    }

    @Test
    public void setUpDatabasesCreatesTheSystemAndAppDatabasesWithTheirViews() {
        DatabaseManager manager = StorageManager.getInstance().getDatabaseManager();
        Database system = manager.getDatabase("system");
        Database app = manager.getDatabase("stock");
        assertEquals("app_stock", app.getName());
        // A non-null map version shows that each view has been given its map function.
        assertNotNull(system.getExistingView("ConfigurationSet/latest_version").getMapVersion());
        assertNotNull(system.getExistingView("CouchDbTable/LauncherCommands").getMapVersion());
        assertNotNull(app.getExistingView("CouchDbTable/documentsByTableId").getMapVersion());
        assertNotNull(app.getExistingView("CouchDbTable/modificationRequestsByOriginalDocId").getMapVersion());
    }

    @Test
    public void queuedWritesAreCommittedTogetherAndReadBackFilteredAndSorted() {
        StorageManager storage = StorageManager.getInstance();
        // In transaction mode the writes are queued rather than applied.
        storage.setTransactionMode(true);
        storage.insert("stock", "item", item, item("B2", "Berlin"), false);
        storage.insert("stock", "item", item, item("A1", "Berlin"), false);
        storage.insert("stock", "item", item, item("C3", "Paris"), false);
        // Nothing is visible yet, because the three inserts are only queued.
        assertEquals(Collections.emptyList(), skusIn("Berlin"));
        // Turning transaction mode off commits the queue and returns true when every write went
        // through.
        assertTrue(storage.setTransactionMode(false));
        // A1 comes before B2 although it was inserted after it, because byCity orders by sku
        // within a city; C3 in Paris is left out.
        assertEquals(Arrays.asList("A1", "B2"), skusIn("Berlin"));

        storage.setTransactionMode(true);
        Map<String, Object> moved = item("C3", "Berlin");
        // The update needs the row's _id, found under the old city Paris.
        moved.put("_id", idOf("Paris", "C3"));
        storage.update("stock", "item", item, moved, false);
        storage.delete("stock", idOf("Berlin", "B2"), false);
        assertTrue(storage.setTransactionMode(false));
        // C3 moved into Berlin and B2 was deleted in one commit, so Paris is now empty.
        assertEquals(Arrays.asList("A1", "C3"), skusIn("Berlin"));
        assertEquals(Collections.emptyList(), skusIn("Paris"));
    }

    @Test
    public void aRefusedQueuedWriteRollsBackTheWholeQueue() {
        StorageManager storage = StorageManager.getInstance();
        storage.setTransactionMode(true);
        storage.insert("stock", "item", item, item("O1", "Oslo"), false);
        Map<String, Object> notText = item("O2", "Oslo");
        // sku as the number 2 instead of text, which makes this write fail at commit.
        notText.put("sku", 2);
        storage.insert("stock", "item", item, notText, false);
        // The commit returns false, and the first insert, valid on its own, is not kept either.
        assertFalse(storage.setTransactionMode(false));
        assertEquals(Collections.emptyList(), skusIn("Oslo"));
    }

    @Test
    public void queuedWritesToTwoDatabasesAreCommittedTogether() throws Exception {
        // A second database, depot, gets the same item table.
        Database depot = StorageManager.getInstance().getDatabaseManager().getDatabase("depot");
        depot.getDocument("item").putProperties(ObrolioLauncherApplication.config.readValue(
                StorageJobsTest.class.getResource("/stock/item-table.json"), Map.class));
        StorageManager storage = StorageManager.getInstance();
        storage.setTransactionMode(true);
        storage.insert("stock", "item", item, item("S1", "Lyon"), false);
        storage.insert("depot", "item", item, item("D1", "Lyon"), false);
        // One commit covers writes to both databases, and each database ends up with only its own
        // item.
        assertTrue(storage.setTransactionMode(false));
        assertEquals(Collections.singletonList("S1"), skusIn("Lyon"));
        List<Object> depotSkus = new ArrayList<>();
        // depot is read through all its documents, and those without a sku property are skipped.
        for (QueryRow row : depot.createAllDocumentsQuery().run()) {
            if (row.getDocument().getProperty("sku") != null)
                depotSkus.add(row.getDocument().getProperty("sku"));
        }
        assertEquals(Collections.singletonList("D1"), depotSkus);
    }

    @Test
    public void aReverseQueryByFullKeyFindsTheItem() {
        StorageManager storage = StorageManager.getInstance();
        assertTrue(storage.insert("stock", "item", item, item("R1", "Riga"), false));
        // The full key down to the sku R1, in REVERSE order, still finds exactly the one item.
        List<Map<String, GnValue>> rows = storage.query("stock", "item", null, "byCity",
                new ArrayList<Object>(Arrays.asList("item", "Riga", "R1")), null, "REVERSE", 0, false, null).getRows();
        assertEquals(1, rows.size());
        assertEquals("R1", text(rows.get(0), "sku"));
    }

    @Test
    public void aSplitKeyQueryOnAnOrViewKeepsWhatAnyWordMatched() {
        assertTrue(StorageManager.getInstance().insert("stock", "item", item, item("V1", "Vienna"), false));
        // Both word orders, each with one matching and one unknown word, have to give the one row,
        // so a match on any word keeps it.
        for (String words : Arrays.asList("Vienna Nowhere", "Nowhere Vienna")) {
            List<Map<String, GnValue>> rows = StorageManager.getInstance().query("stock", "item", null, "byCityOrSku",
                    new ArrayList<Object>(Arrays.asList("item", words)), "SPLITKEYVALUES", null, 0, false, null).getRows();
            assertEquals(words, 1, rows.size());
        }
    }

    @Test
    public void aConfigurationSetStoredInTheSystemDatabaseIsDeployed() throws Exception {
        // The resource folder depot is zipped and attached to a new system document whose
        // properties describe the configuration set.
        File set = new File(StorageJobsTest.class.getResource("/stock/depot").toURI());
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "depot.zip");
        ZipUtil.pack(set, zip);
        Document document = StorageManager.getInstance().getDatabaseManager().getDatabase("system").createDocument();
        document.putProperties(ObrolioLauncherApplication.config.readValue(
                StorageJobsTest.class.getResource("/stock/depot-configset.json"), Map.class));
        UnsavedRevision revision = document.createRevision();
        revision.setAttachment("depot.zip", "application/zip", new FileInputStream(zip));
        revision.save();

        // The set's id is looked up by name through the system configuration service; its layout
        // file appearing in the app folder shows the zip was unpacked.
        ConfigSetDeployer.deployById(StorageManager.getInstance().getConfigurationService("system").getConfigurationSetId("depot"), false, false);
        assertTrue(new File(AppFiles.INSTANCE.getAppFolder(new ObrolioApp("depot")), "layout/depot.xml").exists());
    }

    @Test
    public void aPictureIsStoredWithItsEntryAndReadBack() throws Exception {
        File photo = new File(StorageJobsTest.class.getResource("/stock/photo.png").toURI());
        Map<String, Object> picture = new HashMap<>();
        picture.put("filename", "photo.png");
        picture.put("uploadedBy", "u1");
        // A FileAttachmentSource as the file value makes the insert store the picture's bytes with
        // the entry.
        picture.put("file", new FileAttachmentSource(photo));
        Map<String, Object> values = item("P1", "Rome");
        values.put("photo", new ArrayList<Object>(Collections.singletonList(picture)));
        assertTrue(StorageManager.getInstance().insert("stock", "item", item, values, false));

        String entryId = idOf("Rome", "P1");
        Map<String, Object> stored = StorageManager.getInstance().getAppStorage("stock").getEntryById(entryId);
        // The stored entry's photo list holds a record whose id is the key under which the file
        // storage keeps the file.
        String fileId = (String) ((Map) ((List) stored.get("photo")).get(0)).get("id");
        NamedInputStream file = StorageManager.getInstance().getFileStorage("stock").getFileById(entryId, fileId);
        // The name and the bytes both come back as they were stored.
        assertEquals("photo.png", file.getName());
        assertArrayEquals(FileUtils.readFileToByteArray(photo), IOUtils.toByteArray(file));
    }

}
