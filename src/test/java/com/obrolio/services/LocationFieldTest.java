/*
 * Drives the GPS screen of the "devices" configuration against a local map server built from
 * places.json. Before each test that server's URL is stored as the Nominatim preference, the
 * configuration is deployed and fine location is granted; after each test the server is stopped.
 * Each test opens the screen from the start activity, feeds locations through Robolectric's shadow
 * LocationManager, and reads back the text of the position and address fields.
 */
package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.standins.MapServer;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnEditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The GPS field of the test configuration set "devices" (src/test/resources/devices/devices), with
 * Robolectric's location manager as the device and the map stand-in as the Nominatim server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFieldTest {

    /**
     * Set only by openTheGpsScreen, and read by position() and text(), so those two helpers work
     * only after the screen is opened.
     */
    private LayoutActivity activity;
    private MapServer maps;

    @Before
    public void deploy() throws Exception {
        maps = new MapServer(new File(LocationFieldTest.class.getResource("/actions/places.json").toURI()));
        // Written before the configuration is deployed and the screen opened, so the address
        // lookup in the last test can reach this server's URL.
        AgPreferences.putString("PREF_KEY_NOMINATIM_URL", maps.getUrl());
        StartActivityTest.deploy("/devices/devices", "devices");
        // Granted before any screen opens; every test here depends on the screen being allowed to
        // receive locations.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopMaps() {
        // Stops the server each test starts, so every test runs against its own fresh server.
        maps.stop();
    }

    private String openTheGpsScreen() {
        activity = StartActivityTest.start(StartActivityTest.launchIntent("devices"));
        StartActivityTest.click(activity, "toGps");
        // Returns the position text exactly as the screen first shows it, which
        // withMockLocationOnTheMockFixShows compares against.
        return position();
    }

    private String position() {
        return text("position");
    }

    private String text(String id) {
        GnEditText field = StartActivityTest.view(activity, id);
        // GnEditText wraps an EditText, and the test reads that inner field's current text.
        return field.getEditText().getText().toString();
    }

    private static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        // Idling the main looper runs the location callbacks the manager posted, so the field is
        // already updated when the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theFieldFollowsTwoFixes() {
        openTheGpsScreen();
        fix(52.5, 13.4);
        // The field shows the latitude with eight decimals, a newline, then the longitude: 52.5
        // becomes "52.50000000" and 13.4 becomes "13.40000000".
        assertEquals("52.50000000,\n13.40000000", position());
        fix(52.50001, 13.40002);
        // A second location that differs only in the fifth decimal still replaces the text, so the
        // field follows every update.
        assertEquals("52.50001000,\n13.40002000", position());
    }

    @Test
    public void withMockLocationOnTheMockFixShows() {
        AgPreferences.putBoolean("PREF_KEY_GPS_MOCK", true);
        String shown = openTheGpsScreen();
        // With the mock preference on, the text is built from the activity's mockLocation by plain
        // double concatenation, not by the eight-decimal format.
        assertEquals(activity.mockLocation.getLatitude() + ",\n" + activity.mockLocation.getLongitude(), shown);
    }

    @Test
    public void theAddressOfAFixShowsInTheAddressField() throws Exception {
        openTheGpsScreen();
        fix(48.86061, 2.33764);
        // The address lookup finishes later, so the test polls at most 50 times 100 ms (5 s). Each
        // round idles the main looper so a posted result can land, and the loop stops as soon as
        // the address is non-empty.
        for (int i = 0; i < 50 && text("address").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // reverse gives the nearest place, whose structured search answers the address as formatted
        assertEquals("Rue de Rivoli, 99, 75001,Paris, Musée du Louvre, France", text("address"));
    }
}
