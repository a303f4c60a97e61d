/*
 * Checks two configured geofence actions: reading a company geofence by name into a variable, and
 * listing the app's sites whose position lies inside that geofence's polygon. startPlaces deploys
 * and signs in. It then writes a geofence table and one geofence into the system database, and a
 * site table with one site inside and one outside. dropEntries deletes the app database and purges
 * those system documents, since the system database outlives each test. The actions write their
 * results as row sets into variables, which rows reads back.
 */
package com.obrolio.actions;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static org.junit.Assert.assertEquals;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.server.SignIn;
import com.obrolio.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * The company's geofences (the SystemGeofences table of the system database, as the server
 * replicates it) and the sites inside one, from the screen "places" of the test configuration set
 * "geofences" (src/test/resources/actions/geofences).
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceActionTest {

    private LayoutActivity activity;

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    /**
     * Reads a JSON resource into a map with the app's configured mapper, the same shape in which
     * the table documents are stored.
     */
    private static Map<String, Object> json(String resource) throws Exception {
        return ObrolioLauncherApplication.config.readValue(GeofenceActionTest.class.getResource(resource), Map.class);
    }

    @Before
    public void startPlaces() throws Exception {
        StartActivityTest.deploy("/actions/geofences", "geofences");
        activity = StartActivityTest.start(StartActivityTest.launchIntent("geofences"));
        signIn.as(activity, "ada", "pw");

        // the geofences as replicated into the system database
        Database system = StorageManager.getInstance().getDatabaseManager().getDatabase("system");
        system.getDocument("geofences").putProperties(json("/actions/geofences-table.json"));
        Map<String, Object> yard = new HashMap<String, Object>();
        // The $tableId and $appId keys mark this document as a row of the geofences table in the
        // system app.
        yard.put("$tableId", "geofences");
        yard.put("$appId", "system");
        yard.put("name", "Yard");
        // A WKT polygon in longitude-latitude order, spanning 2.0 to 2.1 east and 48.0 to 48.1
        // north.
        yard.put("area", "POLYGON((2.0 48.0,2.1 48.0,2.1 48.1,2.0 48.1))");
        system.getDocument("yard").putProperties(yard);

        // the app's sites
        StorageManager.getInstance().getDatabaseManager().getDatabase("geofences").getDocument("site").putProperties(json("/actions/site-table.json"));
        // gate, at 48.05 N 2.05 E, falls inside the Yard polygon; depot, at 48.2 N, lies north of
        // its 48.1 edge and stays outside.
        site("gate", 48.05, 2.05);
        site("depot", 48.2, 2.05);
    }

    /**
     * Inserts a site row through StorageManager with its position as a DtGps. The site table
     * document must be stored first, since getTable looks it up.
     */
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
        // Purged rather than deleted, so that neither document is left behind in the system
        // database for the next test.
        system.getDocument("yard").purge();
        system.getDocument("geofences").purge();
    }

    /**
     * Types the geofence name into the fence field and then clicks the given action, which reads
     * the name from that field.
     */
    private void clickWith(String fence, String button) {
        type(activity, "fence", fence);
        click(activity, button);
    }

    /**
     * Reads a variable's value as a DtRows; a missing variable throws NullPointerException.
     */
    private static DtRows rows(String variable) {
        return (DtRows) StorageManager.getInstance().getVariables().get(variable).getData().getValue();
    }

    @Test
    public void aGeofenceIsReadByItsNameAndTheSitesInsideItAreListed() {
        clickWith("Yard", "readFence");
        // The geofence is found by name, and its area comes back as the same WKT text.
        assertEquals(1, rows("fence").getRows().size());
        assertEquals("POLYGON((2.0 48.0,2.1 48.0,2.1 48.1,2.0 48.1))", rows("fence").getRows().get(0).get("area").valueToString());

        clickWith("Yard", "sitesInside");
        // Only gate lies inside the Yard polygon, so the list holds one row.
        assertEquals(1, rows("inside").getRows().size());
        assertEquals("gate", rows("inside").getRows().get(0).get("name").valueToString());

        // a geofence the company does not have holds no sites
        clickWith("Pier", "sitesInside");
        // An unknown name yields an empty row set rather than an error, and it replaces the
        // previous one-row result.
        assertEquals(0, rows("inside").getRows().size());
    }

    @Test
    public void aSiteInsideAGeofenceAcrossLongitudeZeroIsListed() throws Exception {
        Database system = StorageManager.getInstance().getDatabaseManager().getDatabase("system");
        Map<String, Object> dock = new HashMap<String, Object>();
        dock.put("$tableId", "geofences");
        dock.put("$appId", "system");
        dock.put("name", "Dock");
        // This polygon runs from 0.1 W to 0.1 E. The site at 0.05 E must be found even though the
        // area crosses longitude zero, where the sign of longitude changes.
        dock.put("area", "POLYGON((-0.1 51.4,0.1 51.4,0.1 51.6,-0.1 51.6))");
        try {
            // Added inside the try so the finally block purges it even when an assertion fails.
            // The quay site needs no cleanup, since the app database is deleted after each test.
            system.getDocument("dock").putProperties(dock);
            site("quay", 51.5, 0.05);

            clickWith("Dock", "sitesInside");
            // quay is the only site in Dock, because gate and depot at 2.05 E lie far outside it.
            assertEquals(1, rows("inside").getRows().size());
            assertEquals("quay", rows("inside").getRows().get(0).get("name").valueToString());
        } finally {
            system.getDocument("dock").purge();
        }
    }
}
