// Stand-in for com.welie.blessed.BluetoothCentralManagerCallback of the "blessed" BLE library (not
// served on Maven Central): the one callback the app overrides.
package com.welie.blessed;

import android.bluetooth.le.ScanResult;

public abstract class BluetoothCentralManagerCallback {
    public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
    }
}
