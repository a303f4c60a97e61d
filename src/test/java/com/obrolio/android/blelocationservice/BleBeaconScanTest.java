/*
 * Feeds one BLE advertisement to the scan callback that BleLocationService registers, advances the
 * main looper by two seconds, and checks the single DeviceList delivered to a result listener. The
 * beacon fields parsed from the advertisement's bytes must arrive together with the device address
 * and RSSI of the scan result.
 */
package com.obrolio.android.blelocationservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;

import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.base.ServiceResultListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleBeaconScanTest {

    /** Flags, then Apple's iBeacon frame: UUID, major 7, minor 300, measured power -59 dBm. */
    private static final String BEACON = "020106" + "1AFF4C000215" + "E2C56DB5DFFB48D2B060D0F5A71096E0" + "0007" + "012C" + "C5";

    /**
     * Turns a hex string into bytes, two characters per byte; e.g. "C5" parses to 197, and the
     * cast to byte gives -59. An odd trailing character is dropped.
     */
    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Test
    public void beaconSeenInScanWindowIsDeliveredParsed() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions and an enabled adapter are set up before start(), so both are in place when
        // the service begins.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);

        final List<DeviceList> windows = new ArrayList<>();
        BleLocationService service = new BleLocationService(app, "BLE");
        // Every result the service reports is collected; each one is the device list of one scan
        // window.
        service.addResultListener(new ServiceResultListener() {
            @Override
            public void onServiceResult(ServiceResult result) {
                windows.add((DeviceList) result.getValue());
            }
        });
        service.start();

        // iterator().next() takes the first scan callback the service registered and throws if it
        // registered none.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // parseFromBytes is a hidden static method of ScanRecord, so it is reached through
        // ReflectionHelpers.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, hex(BEACON)));
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), record, -65, 0));
        // Two seconds of looper time let the scan window close and report; one advertisement in
        // that time must give exactly one window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        assertEquals(1, windows.size());
        DeviceEntry entry = windows.get(0).get(0);
        assertEquals("AA:BB:CC:DD:EE:FF", entry.address);
        assertEquals(-65, entry.rssi);
        // The measured-power byte 0xC5 comes back as the signed value -59, and major 0x0007 and
        // minor 0x012C come back as 7 and 300.
        assertEquals(-59, entry.txPower);
        // The UUID's sixteen bytes come back as lower-case text with dashes.
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0", entry.beacon.getUuid());
        assertEquals(7, entry.beacon.getMajor());
        assertEquals(300, entry.beacon.getMinor());
    }
}
