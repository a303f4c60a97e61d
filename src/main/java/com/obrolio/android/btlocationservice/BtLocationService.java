/*
 * Runs classic Bluetooth discovery and dispatches the found devices as a ServiceResult each time a
 * discovery finishes. onStart registers the receiver and starts discovery. The receiver's finish
 * callback dispatches the list and, in continuous mode, starts discovery again, so the cycle
 * repeats until continuous mode is cleared. Static helpers parse and compare RSSI fingerprints
 * without transmit power.
 */
package com.obrolio.android.btlocationservice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;

import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.logging.ServiceLogger;

public class BtLocationService extends ServiceBase {
    private BluetoothAdapter adapter;
    private ServiceLogger logger;

    /**
     * Anonymous subclass reads this service's continuousMode and adapter when each discovery ends.
     */
    private BTBroadcastReceiver receiver = new BTBroadcastReceiver() {
        @Override
        protected void onDiscoveryFinished(DeviceList devices) {
            log(Log.INFO, "BTLocationService", "onBTStateReceived!");
            ServiceResult result = new ServiceResult(devices);
            dispatchResult(result);

            if (continuousMode) {
                log(Log.INFO, "BTLocationService", "repeat BT scanning");
                if (adapter != null) adapter.startDiscovery();
            }
        }
    };

    private boolean continuousMode = false;

    private Context context;

    public BtLocationService(Context context, String tag) {
        super(context, tag);

        this.context = context;

        logger = new ServiceLogger(context);
        logger.initialize();

        // Null when the device has no Bluetooth adapter; every use checks for that.
        adapter = BluetoothAdapter.getDefaultAdapter();
        log(Log.INFO, "BTLocationService", "service initialized!");
    }

    @Override
    public void onStart() {
        log(Log.INFO, "BTLocationService", "service started!");

        // Registered before discovery starts so the start broadcast is not missed.
        context.registerReceiver(receiver, receiver.createFilter());

        if (adapter != null) adapter.startDiscovery();
    }

    @Override
    public void onStop() {
        log(Log.INFO, "BTLocationService", "service stopped!");

        // Requires a prior onStart, since unregistering a receiver that is not registered throws.
        context.unregisterReceiver(receiver);
    }

    public void setContinuousMode(boolean cmode) {
        log(Log.INFO, "BTLocationService", "ContinuousMode = " + String.valueOf(cmode));
        continuousMode = cmode;
    }

    public void log(int priority, String tag, String msg) {
        if (logger != null) logger.log(priority, tag, msg);
    }

    public static int fingerprintDistance(DeviceList fingerprint1, DeviceList fingerprint2) {
        int dist = 0;
        boolean set = false;
        // Same scoring as the BLE service: summed absolute RSSI differences for shared addresses,
        // e.g. -80 vs -72 gives 8, or Integer.MAX_VALUE if none match.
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


        // Lines are name;address;rssi with extra fields ignored; the first malformed line is
        // logged and ends parsing.
        try {
            for (String line :
                    lines) {
                String[] splits = line.split(";");
                String name = splits[0];
                String address = splits[1];
                int rssi = Integer.parseInt(splits[2]);

                DeviceEntry de = new DeviceEntry();
                de.name = name;
                de.address = address;
                de.rssi = rssi;

                fingerprints.add(de);
            }
        } catch (Exception e) {
            Log.e("BTLocationService", e.getMessage(), e);
        }

        return fingerprints;
    }

    /**
     * Returns only whether discovery can run: the adapter exists and is enabled.
     */
    public boolean fireStartCallbacks() {
        if (adapter == null) return false;
        if (!adapter.isEnabled()) return false;

        return true;
    }
}
