package com.obrolio.android.wifilocationservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.base.ServiceResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiFingerprintTest {

    private static ScanResult accessPoint(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    @Test
    public void scanIsMatchedToTheNearestStoredFingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setScanResults(Arrays.asList(
                accessPoint("hall", "00:11:22:33:44:01", -48), accessPoint("store", "00:11:22:33:44:02", -71)));

        final List<ScanResultList> scans = new ArrayList<>();
        WiFiLocationService service = new WiFiLocationService(app, "WIFI");
        service.addResultListener(new ServiceResultListener() {
            @Override
            public void onServiceResult(ServiceResult result) {
                scans.add((ScanResultList) result.getValue());
            }
        });
        // start2 asks WifiManager for a scan; the shadow answers with SCAN_RESULTS_AVAILABLE.
        service.start2();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        ScanResultList live = scans.get(0);
        ScanResultList gate = WiFiLocationService.parseScanResults("hall;00:11:22:33:44:01;-50\nstore;00:11:22:33:44:02;-70");
        ScanResultList yard = WiFiLocationService.parseScanResults("yard;00:11:22:33:44:09;-40\nhall;00:11:22:33:44:01;-80");
        ScanResultList elsewhere = WiFiLocationService.parseScanResults("x;66:55:44:33:22:11;-40");
        assertEquals(3, WiFiLocationService.computeSignalDistance(gate, live));
        assertEquals(32, WiFiLocationService.computeSignalDistance(yard, live));
        assertEquals(Integer.MAX_VALUE, WiFiLocationService.computeSignalDistance(elsewhere, live));
    }
}
