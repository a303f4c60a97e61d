// Stand-in for com.welie.blessed.BluetoothCentralManager of the "blessed" BLE library (not served
// on Maven Central): only the members the app calls, over Android's BluetoothLeScanner.
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

public class BluetoothCentralManager {
    private final BluetoothAdapter adapter;
    private final BluetoothCentralManagerCallback callback;
    private final Handler callbackHandler;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDiscoveredPeripheral(new BluetoothPeripheral(result.getDevice()), result);
                }
            });
        }
    };

    public BluetoothCentralManager(Context context, BluetoothCentralManagerCallback callback, Handler callbackHandler) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
        this.callback = callback;
        this.callbackHandler = callbackHandler;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void scanForPeripherals() {
        if (!isBluetoothEnabled()) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.startScan(scanCallback);
        }
    }

    public void stopScan() {
        if (scanner != null && isBluetoothEnabled()) {
            scanner.stopScan(scanCallback);
        }
        scanner = null;
    }
}
