package com.obrolio.storage.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.DatabaseCleanup;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Couchbase Lite storage of the test configuration set "stock" (src/test/resources/issue7).
 */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {

    private Table item;

    @Before
    public void startStock() throws Exception {
        File source = new File(StorageJobsTest.class.getResource("/issue7/stock").toURI());
        FileUtils.copyDirectory(source, new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/stock"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "stock");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get()
                .setAgUser(new AgUserAndroid(new AgUser("u1", "acme", "Ann")));
        // the item table as the server replicates it into the app's database
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                StorageJobsTest.class.getResource("/issue7/item-table.json"), Map.class);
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
     * The skus of the city's items in sku order, through the app's query byCity.
     */
    private static List<String> skusIn(String city) {
        List<String> skus = new ArrayList<>();
        for (Map<String, GnValue> row : StorageManager.getInstance().query("stock", "item", null, "byCity",
                new ArrayList<Object>(Arrays.asList("item", city)), null, "SORT", 0, false, null).getRows()) {
            skus.add(((DtText) row.get("sku").getValue()).getText());
        }
        return skus;
    }

    private static String idOf(String city, String sku) {
        for (Map<String, GnValue> row : StorageManager.getInstance().query("stock", "item", null, "byCity",
                new ArrayList<Object>(Arrays.asList("item", city)), null, "SORT", 0, false, null).getRows()) {
            if (sku.equals(((DtText) row.get("sku").getValue()).getText())) {
                return ((DtText) row.get("_id").getValue()).getText();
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
        assertNotNull(system.getExistingView("ConfigurationSet/latest_version").getMapVersion());
        assertNotNull(system.getExistingView("CouchDbTable/LauncherCommands").getMapVersion());
        assertNotNull(app.getExistingView("CouchDbTable/documentsByTableId").getMapVersion());
        assertNotNull(app.getExistingView("CouchDbTable/modificationRequestsByOriginalDocId").getMapVersion());
    }

}
