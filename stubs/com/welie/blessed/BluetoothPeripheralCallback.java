// Stand-in for com.welie.blessed.BluetoothPeripheralCallback of the "blessed" BLE library (not
// served on Maven Central): the app only creates one and overrides nothing.
package com.welie.blessed;

public abstract class BluetoothPeripheralCallback {
}
