package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.server.SignIn;
import com.obrolio.widgets.GnEditText;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/**
 * The scans of a Wi-Fi field are stopped and started again from the screen "survey" of the test
 * configuration set "fingerprints" (src/test/resources/issue18/fingerprints).
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintActionTest {

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    /**
     * A scan ends with this access point; the field scans on at once (continuous mode), so only a
     * few of the looper's tasks are run.
     */
    private static void scanEnds(WifiManager wifi, String ssid, String bssid) {
        ScanResult accessPoint = new ScanResult();
        accessPoint.SSID = ssid;
        accessPoint.BSSID = bssid;
        accessPoint.level = -50;
        shadowOf(wifi).setScanResults(Collections.singletonList(accessPoint));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        runSomeTasks();
    }

    private static void runSomeTasks() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void aStoppedFieldKeepsItsFingerprintUntilItsScansStartAgain() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        FileUtils.copyDirectory(new File(FingerprintActionTest.class.getResource("/issue18/fingerprints").toURI()),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/fingerprints"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "fingerprints");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        signIn.as(activity, "ada", "pw");
        View screen = activity.viewPager.getCurrentView();
        GnEditText field = screen.findViewById(activity.idTable.get("wifi"));

        scanEnds(wifi, "hall", "00:11:22:33:44:01");
        assertEquals("hall;00:11:22:33:44:01;-50\n", field.getText());

        screen.findViewById(activity.idTable.get("stopScan")).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the scan under way ends, no other follows
        scanEnds(wifi, "store", "00:11:22:33:44:02");
        assertEquals("hall;00:11:22:33:44:01;-50\n", field.getText());

        screen.findViewById(activity.idTable.get("startScan")).performClick();
        runSomeTasks();
        scanEnds(wifi, "yard", "00:11:22:33:44:09");
        assertEquals("yard;00:11:22:33:44:09;-50\n", field.getText());
    }
}
