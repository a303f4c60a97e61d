package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.server.SignIn;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The company's geofences (the SystemGeofences table of the system database, as the server
 * replicates it) and the sites inside one, from the screen "places" of the test configuration set
 * "geofences" (src/test/resources/issue18/geofences).
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceActionTest {

    private LayoutActivity activity;

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    private static Map<String, Object> json(String resource) throws Exception {
        return ObrolioLauncherApplication.config.readValue(GeofenceActionTest.class.getResource(resource), Map.class);
    }

    @Before
    public void startPlaces() throws Exception {
        FileUtils.copyDirectory(new File(GeofenceActionTest.class.getResource("/issue18/geofences").toURI()),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/geofences"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "geofences");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        signIn.as(activity, "ada", "pw");

        // the geofences as replicated into the system database
        Database system = StorageManager.getInstance().getDatabaseManager().getDatabase("system");
        system.getDocument("geofences").putProperties(json("/issue18/geofences-table.json"));
        Map<String, Object> yard = new HashMap<String, Object>();
        yard.put("$tableId", "geofences");
        yard.put("$appId", "system");
        yard.put("name", "Yard");
        yard.put("area", "POLYGON((2.0 48.0,2.1 48.0,2.1 48.1,2.0 48.1))");
        system.getDocument("yard").putProperties(yard);

        // the app's sites
        StorageManager.getInstance().getDatabaseManager().getDatabase("geofences").getDocument("site").putProperties(json("/issue18/site-table.json"));
        site("gate", 48.05, 2.05);
        site("depot", 48.2, 2.05);
    }

    private static void site(String name, double latitude, double longitude) {
        DtGps position = new DtGps();
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("name", name);
        values.put("position", position);
        StorageManager.getInstance().insert("geofences", "site", StorageManager.getInstance().getTable("site"), values, false);
    }

    @After
    public void dropEntries() throws Exception {
        StorageManager.getInstance().getDatabaseManager().getDatabase("geofences").delete();
        Database system = StorageManager.getInstance().getDatabaseManager().getDatabase("system");
        system.getDocument("yard").purge();
        system.getDocument("geofences").purge();
    }

    private View view(String id) {
        return activity.viewPager.getCurrentView().findViewById(activity.idTable.get(id));
    }

    private void clickWith(String fence, String button) {
        ((GnEditText) view("fence")).getEditText().setText(fence);
        view(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static DtRows rows(String variable) {
        return (DtRows) StorageManager.getInstance().getVariables().get(variable).getData().getValue();
    }

    @Test
    public void aGeofenceIsReadByItsNameAndTheSitesInsideItAreListed() {
        clickWith("Yard", "readFence");
        assertEquals(1, rows("fence").getRows().size());
        assertEquals("POLYGON((2.0 48.0,2.1 48.0,2.1 48.1,2.0 48.1))", rows("fence").getRows().get(0).get("area").valueToString());

        clickWith("Yard", "sitesInside");
        assertEquals(1, rows("inside").getRows().size());
        assertEquals("gate", rows("inside").getRows().get(0).get("name").valueToString());

        // a geofence the company does not have holds no sites
        clickWith("Pier", "sitesInside");
        assertEquals(0, rows("inside").getRows().size());
    }
}
