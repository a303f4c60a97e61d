package com.obrolio.android.wifilocationservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.Action2;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.widgets.GnDropDown;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A Wi-Fi field of the test configuration set "devices" (src/test/resources/issue19/devices)
 * answers the room of the nearest stored fingerprint through its query "[rooms,@+id/wifiRoom]".
 */
@RunWith(RobolectricTestRunner.class)
public class WifiFingerprintTest {

    private static ScanResult accessPoint(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    private static void storeRoom(String room, String wifi) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("room", room);
        values.put("wifi", wifi);
        StorageManager.getInstance().insert("devices", "room", StorageManager.getInstance().getTable("room"), values, false);
    }

    /**
     * A scan ends with these access points; the field scans on at once (continuous mode), so only
     * a few of the looper's tasks are run.
     */
    private static void scanEnds(WifiManager wifi, ScanResult... accessPoints) {
        shadowOf(wifi).setScanResults(Arrays.asList(accessPoints));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void aScanIsAnsweredWithTheRoomOfTheNearestStoredFingerprint() throws Exception {
        File source = new File(WifiFingerprintTest.class.getResource("/issue19/devices").toURI());
        FileUtils.copyDirectory(source, new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/devices"));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);

        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "devices");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        activity.setAgUser(new AgUserAndroid(new AgUser("ada", "acme", "ada"))); // entries are stored for a user
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                WifiFingerprintTest.class.getResource("/issue19/room-table.json"), Map.class);
        StorageManager.getInstance().getDatabaseManager().getDatabase("devices").getDocument("room").putProperties(table);
        storeRoom("gate", "hall;00:11:22:33:44:01;-50\nstore;00:11:22:33:44:02;-70");
        storeRoom("yard", "yard;00:11:22:33:44:09;-40\nhall;00:11:22:33:44:01;-80");

        // the screen's Wi-Fi field scans
        activity.viewPager.getCurrentView().findViewById(activity.idTable.get("toRooms")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        scanEnds(wifi, accessPoint("hall", "00:11:22:33:44:01", -48), accessPoint("store", "00:11:22:33:44:02", -71));
        GnDropDown room = activity.viewPager.getCurrentView().findViewById(activity.idTable.get("wifiRoom"));
        room.setSelection(1); // after the empty entry
        assertEquals("gate", ValueConverter.toGnValue(Action2.findTarget(room, "@+id/wifiRoom")).valueToString());

        // an access point no fingerprint knows gives no room
        scanEnds(wifi, accessPoint("x", "66:55:44:33:22:11", -40));
        assertEquals(1, room.getCount());
    }
}
