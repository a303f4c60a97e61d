/*
 * Gathers classic Bluetooth discovery broadcasts into a DeviceList and hands the list to a
 * subclass when discovery finishes. createFilter gives the three actions onReceive handles: a
 * start resets the list, each found device is appended, and the finish passes the collected list
 * on.
 */
package com.obrolio.android.btlocationservice;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BTBroadcastReceiver extends BroadcastReceiver {
    protected abstract void onDiscoveryFinished(DeviceList devices);

    private DeviceList devices;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("android.bluetooth.adapter.action.DISCOVERY_STARTED".equals(action)) {
            // A new list per discovery keeps earlier batches separate.
            devices = new DeviceList();
        } else {
            if ("android.bluetooth.device.action.FOUND".equals(action)) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                Object rssiExtra = intent.getExtras().get("android.bluetooth.device.extra.RSSI");
                String rssi = rssiExtra == null ? null : rssiExtra.toString();
                DeviceEntry devEntry = new DeviceEntry();
                devEntry.name = device.getName() == null ? "" : device.getName();
                devEntry.address = device.getAddress();
                // The RSSI extra is read through its string form, and a missing one gives 0; the
                // same device found twice is added twice.
                devEntry.rssi = rssi == null ? 0 : Integer.parseInt(rssi);

                // Covers a find that arrives before any start broadcast.
                if (devices == null) devices = new DeviceList();
                devices.add(devEntry);
            } else {
                if ("android.bluetooth.adapter.action.DISCOVERY_FINISHED".equals(action)) {
                    // Passes null if neither a start nor a find was received first.
                    onDiscoveryFinished(devices);
                }
            }
        }
    }

    public IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.device.action.FOUND");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
        filter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");

        return filter;
    }
}
