/*
 * Collects iBeacon advertisements during a BLE scan window, one entry per device address, and
 * dispatches them as a batch when the window ends. onPeripheralDiscovered fills the shared devices
 * list and fireStartCallbacks empties it. Static helpers parse saved RSSI fingerprints from text
 * and score how far apart two fingerprints are.
 */
package com.obrolio.android.blelocationservice;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.obrolio.android.bleservice.BaseBleService;
import com.obrolio.android.service.base.ServiceResult;
import com.welie.blessed.BluetoothPeripheral;

import java.util.ArrayList;

public class BleLocationService extends BaseBleService {
    private DeviceList devices = new DeviceList();

    public BleLocationService(Context context, String tag) {
        super(context, tag);
    }

    @Override
    public void onPeripheralDiscovered(BluetoothPeripheral peripheral, ScanResult scanResult) {
        // Only the first advertisement per address counts in a window; later ones for the same
        // address are ignored.
        if (!containsAddress(peripheral.getAddress())) {
            IBeacon b = IBeacon.parse(scanResult.getScanRecord().getBytes(), scanResult.getRssi(), peripheral.getAddress());

            if (b != null) {
                // Non-iBeacon records parse to null and are dropped; maxDistance defaults to
                // Long.MAX_VALUE, so by default every beacon passes.
                if (b.getDistance() < maxDistance) {
                    DeviceEntry devEnt = new DeviceEntry();
                    devEnt.name = peripheral.getName() == null ? "" : peripheral.getName();
                    devEnt.address = peripheral.getAddress();
                    devEnt.rssi = b.getRssi();
                    devEnt.txPower = b.getTxPower();
                    devEnt.beacon = b;
                    this.devices.add(devEnt);
                }
            }
        }
    }

    @Override
    public void fireStartCallbacks() {
        DeviceList dlst = new DeviceList();
        // Copy before clearing so the dispatched list is not emptied along with the buffer.
        dlst.addAll(new ArrayList(devices));
        devices.clear();
        dispatchResult(new ServiceResult(dlst));
    }

    public static int fingerprintDistance(DeviceList fingerprint1, DeviceList fingerprint2) {
        int dist = 0;
        boolean set = false;
        // Sums absolute RSSI differences over pairs with equal addresses, e.g. -60 vs -70 plus -50
        // vs -55 gives 15; with no shared address it returns Integer.MAX_VALUE.
        for (DeviceEntry e1: fingerprint1) {
            for (DeviceEntry e2: fingerprint2) {
                if (e1.address.equals(e2.address)) {
                    dist += Math.abs(e1.rssi - e2.rssi);
                    set = true;
                }
            }
        }

        return set ? dist : Integer.MAX_VALUE;
    }

    public static DeviceList parseFingerprints(String fpstring) {
        DeviceList fingerprints = new DeviceList();
        String[] lines = fpstring.split("\n");


        // Expects name;address;rssi;txPower per line; the first malformed line is logged and stops
        // parsing, returning only earlier entries, so an empty string gives an empty list.
        try {
            for (String line :
                    lines) {
                String[] splits = line.split(";");
                String name = splits[0];
                String address = splits[1];
                int rssi = Integer.parseInt(splits[2]);
                int txPower = Integer.parseInt(splits[3]);

                DeviceEntry de = new DeviceEntry();
                de.name = name;
                de.address = address;
                de.rssi = rssi;
                de.txPower = txPower;

                fingerprints.add(de);
            }
        } catch (Exception e) {
            Log.e("BLELocationService", e.getMessage(), e);
        }

        return fingerprints;
    }

    private boolean containsAddress(String address) {
        if (devices.size() == 0) return false;

        for (DeviceEntry d :
                devices) {
            if (d.address.equals(address)) return true;
        }

        return false;
    }
}
