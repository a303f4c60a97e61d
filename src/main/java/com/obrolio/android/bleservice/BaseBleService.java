/*
 * Runs BLE scanning in timed windows and leaves what to do with results to subclasses. The
 * constructor wires a BluetoothCentralManager whose discovery callback forwards each scan result
 * to onPeripheralDiscovered. onStart begins a window via notifyResume, which scans for
 * scanDuration, stops, calls fireStartCallbacks and, in continuous mode, starts the next window
 * after scanInterval. onStop ends the cycle.
 */
package com.obrolio.android.bleservice;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.android.service.logging.ServiceLogger;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothCentralManagerCallback;
import com.welie.blessed.BluetoothPeripheral;
import com.welie.blessed.BluetoothPeripheralCallback;

public abstract class BaseBleService extends ServiceBase {
    protected boolean continuousMode = false;
    protected Long scanInterval = 2000L;
    /**
     * Takes the value scanInterval has at construction; changing either setter later does not
     * change the other.
     */
    protected Long scanDuration = scanInterval;
    protected Long maxDistance = Long.MAX_VALUE;

    protected boolean scanning = false;

    protected ServiceLogger logger;

    /**
     * Created without a Looper argument, so it binds to the constructing thread, which must have a
     * Looper; the scan timers run there.
     */
    protected Handler handler = new Handler();

    protected Context context;

    BluetoothPeripheralCallback peripheralCallback;
    BluetoothCentralManagerCallback centralCallback;
    BluetoothCentralManager central;

    public BaseBleService(Context context, String tag) {
        super(context, tag);

        this.context = context;

        logger = new ServiceLogger(context);
        logger.initialize();

        peripheralCallback = new BluetoothPeripheralCallback() {
        };

        centralCallback = new BluetoothCentralManagerCallback() {
            @Override
            public void onDiscoveredPeripheral(BluetoothPeripheral peripheral, ScanResult scanResult) {
                onPeripheralDiscovered(peripheral, scanResult);
            }
        };

        central = new BluetoothCentralManager(
                context,
                centralCallback,
                new Handler(Looper.getMainLooper()));
        log(Log.INFO, "BLELocationService", "service initialized!");
    }

    public abstract void onPeripheralDiscovered(BluetoothPeripheral peripheral, ScanResult scanResult);
    public abstract void fireStartCallbacks();


    @Override
    public void onStart() {
        log(Log.INFO, "BLELocationService", "service started!");
        if (central != null) {
            notifyResume();
        }
    }

    @Override
    public void onStop() {
        // Clearing continuousMode means a window that still completes will not schedule another
        // one.
        continuousMode = false;
        handler.removeMessages(0);
        central.stopScan();
        log(Log.INFO, "BLELocationService", "service stopped!");
    }

    public void setContinuousMode(boolean cmode) {
        log(Log.INFO, "BLELocationService", "ContinuousMode = " + String.valueOf(cmode));
        continuousMode = cmode;
    }

    public void setMaxDistance(long maxDistance) {
        this.maxDistance = maxDistance;
    }

    public void setScanInterval(Long interval) {
        scanInterval = interval;
    }

    public void setScanDuration(Long duration) {
        scanDuration = duration;
    }

    public void log(int priority, String tag, String msg) {
        if (logger != null) logger.log(priority, tag, msg);
    }

    /**
     * Only reports whether scanning is possible: true when the central manager exists and
     * Bluetooth is on.
     */
    public boolean fireStopCallbacks() {
        if (central == null) return false;
        if (!central.isBluetoothEnabled()) return false;

        return true;
    }

    /**
     * Posts the end of the window before starting the scan, so scanning runs for scanDuration
     * milliseconds. With the defaults of 2000 each, results arrive at 2 s, the next scan starts at
     * 4 s and its results arrive at 6 s.
     */
    private void notifyResume() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanning = false;
                central.stopScan();

                fireStartCallbacks();
                // Checked when the window ends, so setContinuousMode(false) during a scan ends the
                // cycle after this batch.
                if (continuousMode) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyResume();
                        }
                    }, scanInterval);
                }
            }
        }, scanDuration);

        scanning = true;
        central.scanForPeripherals();
    }
}
