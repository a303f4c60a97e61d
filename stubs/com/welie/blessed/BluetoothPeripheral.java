// Stand-in for com.welie.blessed.BluetoothPeripheral of the "blessed" BLE library (not served on
// Maven Central): name and address of a scanned device, over Android's BluetoothDevice.
package com.welie.blessed;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

public class BluetoothPeripheral {
    private final BluetoothDevice device;

    BluetoothPeripheral(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    @SuppressLint("MissingPermission")
    public String getName() {
        return device.getName();
    }
}
