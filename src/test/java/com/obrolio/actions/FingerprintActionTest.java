/*
 * Checks that a configured Wi-Fi field records the last scan as text, and that stop and start
 * actions pause and resume its scanning. Scan results come from the shadow WifiManager and are
 * announced by a results broadcast. The field's text is read after each step.
 */
package com.obrolio.actions;

import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.server.SignIn;
import com.obrolio.widgets.GnEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The scans of a Wi-Fi field are stopped and started again from the screen "survey" of the test
 * configuration set "fingerprints" (src/test/resources/actions/fingerprints).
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
        // Every access point gets level -50, which shows as the third value of the field's text
        // line.
        accessPoint.level = -50;
        shadowOf(wifi).setScanResults(Collections.singletonList(accessPoint));
        // Sent through the application so that the field's receiver gets it on the main looper,
        // where runSomeTasks handles it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        runSomeTasks();
    }

    private static void runSomeTasks() {
        // Runs a fixed count of ten tasks rather than idling, so the loop ends even while the
        // field keeps queuing new scans.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void aStoppedFieldKeepsItsFingerprintUntilItsScansStartAgain() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is enabled before the screen starts, so the field can begin scanning.
        wifi.setWifiEnabled(true);
        StartActivityTest.deploy("/actions/fingerprints", "fingerprints");
        LayoutActivity activity = StartActivityTest.start(StartActivityTest.launchIntent("fingerprints"));
        signIn.as(activity, "ada", "pw");
        GnEditText field = view(activity, "wifi");

        scanEnds(wifi, "hall", "00:11:22:33:44:01");
        // The text holds one line per access point, as ssid;bssid;level.
        assertEquals("hall;00:11:22:33:44:01;-50\n", field.getText());

        view(activity, "stopScan").performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the scan under way ends, no other follows
        scanEnds(wifi, "store", "00:11:22:33:44:02");
        // The results arrive after stop, yet the text still shows the earlier access point.
        assertEquals("hall;00:11:22:33:44:01;-50\n", field.getText());

        view(activity, "startScan").performClick();
        // Lets the restarted scanning get under way before the next results are sent.
        runSomeTasks();
        scanEnds(wifi, "yard", "00:11:22:33:44:09");
        // After the restart the text holds only the newest scan's access point; the earlier one is
        // replaced, not appended to.
        assertEquals("yard;00:11:22:33:44:09;-50\n", field.getText());
    }
}
