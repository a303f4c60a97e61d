/*
 * Checks that location fields of the "devices" set fill a drop-down with the room whose stored
 * fingerprint best matches what was just sensed. Each test signs in through the SignIn rule,
 * stores the room table definition and rooms into the "devices" database, then opens the rooms
 * screen. Scan results are then pushed through the Wi-Fi, Bluetooth, BLE and telephony shadows.
 * The chosen room is read back by selecting the first real entry of each drop-down. The database
 * is deleted after every test so rooms don't carry over.
 */
package com.obrolio.android.wifilocationservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.Action2;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.server.SignIn;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnDropDown;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Wi-Fi field of the test configuration set "devices" (src/test/resources/devices/devices)
 * answers the room of the nearest stored fingerprint through its query "[rooms,@+id/wifiRoom]".
 */
@RunWith(RobolectricTestRunner.class)
public class WifiFingerprintTest {

    /**
     * ScanResult's fields are public, so a bare instance with SSID, BSSID and level is enough for
     * the shadow's results list.
     */
    private static ScanResult accessPoint(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @After
    public void dropEntries() throws Exception {
        // Deleting the whole database removes both the stored rooms and the table document written
        // by openTheRoomsScreen.
        StorageManager.getInstance().getDatabaseManager().getDatabase("devices").delete();
    }

    /** A room and its fingerprints, column after column: {room, column, fingerprint, ...}. */
    private static void storeRoom(String... room) {
        // A LinkedHashMap keeps "room" first and the columns in the order given; room must have
        // odd length, or room[i + 1] runs past the end.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("room", room[0]);
        for (int i = 1; i < room.length; i += 2) {
            values.put(room[i], room[i + 1]);
        }
        // Inserts through the "room" table's definition, which openTheRoomsScreen stores before
        // calling this.
        StorageManager.getInstance().insert("devices", "room", StorageManager.getInstance().getTable("room"), values, false);
    }

    /**
     * A scan ends with these access points; the field scans on at once (continuous mode), so only
     * a few of the looper's tasks are run.
     */
    private static void scanEnds(WifiManager wifi, ScanResult... accessPoints) {
        // The broadcast makes the field read these results from the shadowed WifiManager.
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoints));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // A fixed ten tasks rather than idle(), since each finished scan starts another; ten is
        // enough for the broadcast and the drop-down update.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /**
     * Starts the app server before each test and stops it after, with one user whose name and
     * password the sign-in below types.
     */
    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    private LayoutActivity openTheRoomsScreen(String[]... rooms) throws Exception {
        StartActivityTest.deploy("/devices/devices", "devices");
        // Both sets are deployed under the app name "devices", so the sign-in screen is part of
        // that app.
        StartActivityTest.deploy("/devices/signin", "devices");
        LayoutActivity activity = StartActivityTest.start(StartActivityTest.launchIntent("devices"));
        signIn.as(activity, "ada", "pw"); // entries are stored for the signed-in user
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                WifiFingerprintTest.class.getResource("/devices/room-table.json"), Map.class);
        // The table definition must be in the "room" document before storeRoom runs, since insert
        // looks the table up by that name.
        StorageManager.getInstance().getDatabaseManager().getDatabase("devices").getDocument("room").putProperties(table);
        for (String[] room : rooms) {
            storeRoom(room);
        }
        // The rooms screen opens only after the rows exist, so its fields see them on their first
        // scan.
        StartActivityTest.click(activity, "toRooms");
        return activity;
    }

    private static String nearestRoom(LayoutActivity activity, String dropDown) {
        GnDropDown room = StartActivityTest.view(activity, dropDown);
        room.setSelection(1); // after the empty entry
        // findTarget resolves the drop-down's id and ValueConverter turns its selected value into
        // text; index 0 is the empty entry.
        return ValueConverter.toGnValue(Action2.findTarget(room, "@+id/" + dropDown)).valueToString();
    }

    @Test
    public void aScanIsAnsweredWithTheRoomOfTheNearestStoredFingerprint() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is on before the screen opens, so its field can start scanning.
        wifi.setWifiEnabled(true);
        // the screen's Wi-Fi field scans
        LayoutActivity activity = openTheRoomsScreen(new String[] {"gate", "wifi", "hall;00:11:22:33:44:01;-50\nstore;00:11:22:33:44:02;-70"},
                new String[] {"yard", "wifi", "yard;00:11:22:33:44:09;-40\nhall;00:11:22:33:44:01;-80"});
        scanEnds(wifi, accessPoint("hall", "00:11:22:33:44:01", -48), accessPoint("store", "00:11:22:33:44:02", -71));
        assertEquals("gate", nearestRoom(activity, "wifiRoom"));

        // an access point no fingerprint knows gives no room
        scanEnds(wifi, accessPoint("x", "66:55:44:33:22:11", -40));
        // A count of 1 is only the empty entry, so no room matched an unknown BSSID.
        GnDropDown room = StartActivityTest.view(activity, "wifiRoom");
        assertEquals(1, room.getCount());
    }

    @Test
    public void bluetoothDevicesBeaconsAndCellsAreAnsweredWithTheRoomOfTheNearestStoredFingerprint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The scan and location permissions are granted before the screen opens and registers its
        // receivers and LE scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Serving cell LAC 7, CID 1002 matches yard's "1002;7;0" and not gate's "1001;7;0".
        shadowOf(telephony).setNetworkOperator("26201");
        GsmCellLocation servingCell = new GsmCellLocation();
        servingCell.setLacAndCid(7, 1002);
        shadowOf(telephony).setCellLocation(servingCell);
        // Device A1 is heard at -52: gate stored it at -50, yard at -80, so gate is expected.
        // Beacon B1 is heard at -62 with txPower -59: yard stored -60, gate -90, so yard is
        // expected.
        LayoutActivity activity = openTheRoomsScreen(
                new String[] {"gate", "bt", "door;00:11:22:33:44:A1;-50\nlock;00:11:22:33:44:A2;-70",
                        "ble", ";00:11:22:33:44:B1;-90;-59", "cell", "1001;7;0"},
                new String[] {"yard", "bt", "lamp;00:11:22:33:44:A9;-40\ndoor;00:11:22:33:44:A1;-80",
                        "ble", ";00:11:22:33:44:B1;-60;-59", "cell", "1002;7;0"});

        // a discovery ends with a device the gate knows best; a scan window with a beacon the yard knows
        // best; the cell poll finds the yard's serving cell
        byte[] beacon = new byte[30];
        // Only the first nine bytes and the last one are set; the rest of the 30-byte record stays
        // zero.
        System.arraycopy(new byte[] {2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15}, 0, beacon, 0, 9);
        beacon[29] = -59; // txPower
        // parseFromBytes is a hidden static method, so it is called by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, beacon));
        // The result goes to every LE callback the shadow holds, so the field must already have
        // started its LE scan.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:B1"), record, -62, 0));
        }
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
        found.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:A1"));
        found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -52);
        app.sendBroadcast(found);
        // Discovery finishes only after ACTION_FOUND, so the device is in the set the field
        // evaluates.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Three seconds of looper time let delayed work run, such as the cell poll, not only tasks
        // that are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("gate", nearestRoom(activity, "btRoom"));
        assertEquals("yard", nearestRoom(activity, "bleRoom"));
        assertEquals("yard", nearestRoom(activity, "cellRoom"));
    }
}
