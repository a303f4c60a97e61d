/*
 * Narrows a set of stored rows to the single row whose recorded radio fingerprint is closest to
 * the fingerprint typed into a source view. There is one method each for WiFi, Bluetooth LE,
 * classic Bluetooth and cell ids. Each method reads the data column's name from the view's tag and
 * parses that column's newline-separated, semicolon-delimited text into the matching location
 * service's list type. It then scores that list against the view's text with the service's
 * distance function. The rows list is cleared and refilled in place with at most the winning row,
 * and the same DtRows object is returned.
 */
package com.obrolio.utils;

import android.view.View;

import com.obrolio.android.blelocationservice.DeviceEntry;
import com.obrolio.android.blelocationservice.DeviceList;
import com.obrolio.android.blelocationservice.BleLocationService;
import com.obrolio.android.btlocationservice.BtLocationService;
import com.obrolio.android.cellidlocationservice.CellEntry;
import com.obrolio.android.cellidlocationservice.CellInfoList;
import com.obrolio.android.cellidlocationservice.OcidLocationService;
import com.obrolio.android.wifilocationservice.AccessPoint;
import com.obrolio.android.wifilocationservice.ScanResultList;
import com.obrolio.android.wifilocationservice.WiFiLocationService;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnEditText;

import java.util.Map;

import com.obrolio.logging.Logger2;

public class FingerprintFilter {

    /**
     * Names the four kinds of fingerprint that the filter methods in this class handle.
     */
    public enum FingerprintType {
        WIFI, BT, GSM, BLE
    }

    /**
     * Tag passed to Logger2 when a stored fingerprint line cannot be parsed.
     */
    private static String TAG = "com.obrolio.utils.FingerprintFilter";

    /**
     * sourceView must be a GnEditText whose tag has a gn:data_field entry, since its text is cast
     * and parsed as the live scan. Stored lines read ssid;bssid;level, for example net;ap1;-60.
     */
    public static DtRows filterWifiRows(View sourceView, DtRows rows) {
        String dataFieldName = StringUtils2.getMapValue("gn:data_field", sourceView.getTag());

        // Starting at Integer.MAX_VALUE means a row wins only with a strictly smaller distance, so
        // ties keep the earlier row and a row scoring exactly MAX_VALUE is never chosen.
        int minDistance = Integer.MAX_VALUE;
        Map<String, GnValue> closestRow = null;

        for (Map<String, GnValue> dataRow : rows.getRows()) {
            // Every column name is compared with the data field; the break below leaves this loop
            // after the first scored match and moves on to the next row.
            for (String dataColumn : dataRow.keySet()) {
                // if found corresponding data column
                if (dataColumn.equals(dataFieldName)) {
                    ScanResultList scanResultList = new ScanResultList();

                    GnValue dataValue = dataRow.get(dataColumn);
                    // A row whose data value is null gets no distance and can never become the
                    // closest row.
                    if (dataValue.getValue() != null) {
                        // Parse the data
                        String[] dataArray = (((DtText) dataValue.getValue()).getText()).split("\n");
                        for (String s : dataArray) {
                            try {
                                // Parse the data string
                                String[] parts = s.split(";");

                                // Lines with fewer than three fields are dropped silently, while a
                                // non-numeric level throws and is logged before the next line. A
                                // row whose lines all fail is still scored, using an empty list.
                                if (parts.length > 2) {
                                    String ssid = parts[0];
                                    String bssid = parts[1];
                                    int level = Integer.parseInt(parts[2]);

                                    // Add the entry to the scan result list
                                    AccessPoint resultEntry = new AccessPoint();
                                    resultEntry.ssid = ssid;
                                    resultEntry.bssid = bssid;
                                    resultEntry.level = level;
                                    scanResultList.add(resultEntry);
                                }
                            } catch (Exception e) {
                                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NOT VALID WIFI FINGERPRINT!");
                                e.printStackTrace();
                            }
                        }

                        // The view's text is parsed afresh for each row, and WiFiLocationService
                        // turns the two lists into the distance compared here.
                        int distance = WiFiLocationService.computeSignalDistance(scanResultList,
                                WiFiLocationService.parseScanResults(((GnEditText) sourceView).getText()));
                        if (distance < minDistance) {
                            minDistance = distance;
                            closestRow = dataRow;
                        }

                        // Filter
                        break;

                    }
                }
            }
        }

        // Rewrite rows with minimal distance row
        rows.getRows().clear();

        // Clearing and re-adding changes the caller's own list, so any other holder of rows also
        // sees only the closest row, or an empty list when no row was scored.
        if (closestRow != null) {
            rows.getRows().add(closestRow);
        }

        return rows;
    }

    /**
     * Same selection as filterWifiRows, but stored lines read name;address;rssi;txPower and are
     * scored by BleLocationService.
     */
    public static DtRows filterBleRows(View sourceView, DtRows rows) {
        String dataFieldName = StringUtils2.getMapValue("gn:data_field", sourceView.getTag());

        int minDistance = Integer.MAX_VALUE;
        Map<String, GnValue> closestRow = null;

        for (Map<String, GnValue> dataRow : rows.getRows()) {
            for (String dataColumn : dataRow.keySet()) {
                // if found corresponding data column
                if (dataColumn.equals(dataFieldName)) {
                    // The blelocationservice DeviceList collects one DeviceEntry per parsed line
                    // of this row.
                    DeviceList deviceList = new DeviceList();

                    GnValue dataValue = dataRow.get(dataColumn);
                    if (dataValue.getValue() != null) {
                        // Parse the data
                        String[] dataArray = (((DtText) dataValue.getValue()).getText()).split("\n");
                        for (String s : dataArray) {
                            try {
                                // Parse the data string
                                String[] parts = s.split(";");

                                if (parts.length > 2) {
                                    String deviceName = parts[0];
                                    String deviceAddress = parts[1];
                                    int deviceSignal = Integer.parseInt(parts[2]);
                                    int deviceTxPower = Integer.parseInt(parts[3]);

                                    // Add the entry to the device list
                                    DeviceEntry deviceEntry = new DeviceEntry();
                                    deviceEntry.name = deviceName;
                                    deviceEntry.address = deviceAddress;
                                    deviceEntry.rssi = deviceSignal;
                                    deviceEntry.txPower = deviceTxPower;
                                    deviceList.add(deviceEntry);
                                }
                            } catch (Exception e) {
                                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NOT VALID BLE FINGERPRINT!");
                                e.printStackTrace();
                            }
                        }

                        // BleLocationService gives the distance between the stored devices and the
                        // view's parsed text; the smaller value wins, as in the WiFi filter.
                        int distance = BleLocationService.fingerprintDistance(deviceList,
                                BleLocationService.parseFingerprints(((GnEditText) sourceView).getText()));
                        if (distance < minDistance) {
                            minDistance = distance;
                            closestRow = dataRow;
                        }

                        // Filter
                        break;

                    }
                }
            }
        }

        // Rewrite rows with minimal distance row
        rows.getRows().clear();

        if (closestRow != null) {
            rows.getRows().add(closestRow);
        }

        return rows;
    }

    /**
     * Classic Bluetooth variant, with lines read as name;address;rssi. Its btlocationservice
     * DeviceList and DeviceEntry share simple names with the imported BLE types, hence the fully
     * qualified names.
     */
    public static DtRows filterBtRows(View sourceView, DtRows rows) {
        String dataFieldName = StringUtils2.getMapValue("gn:data_field", sourceView.getTag());

        int minDistance = Integer.MAX_VALUE;
        Map<String, GnValue> closestRow = null;

        for (Map<String, GnValue> dataRow : rows.getRows()) {
            for (String dataColumn : dataRow.keySet()) {
                // if found corresponding data column
                if (dataColumn.equals(dataFieldName)) {
                    com.obrolio.android.btlocationservice.DeviceList deviceList = new com.obrolio.android.btlocationservice.DeviceList();

                    GnValue dataValue = dataRow.get(dataColumn);
                    if (dataValue.getValue() != null) {
                        // Parse the data
                        String[] dataArray = (((DtText) dataValue.getValue()).getText()).split("\n");
                        for (String s : dataArray) {
                            try {
                                // Parse the data string
                                String[] parts = s.split(";");

                                if (parts.length > 2) {
                                    String deviceName = parts[0];
                                    String deviceAddress = parts[1];
                                    int deviceSignal = Integer.parseInt(parts[2]);

                                    // Add the entry to the device list
                                    com.obrolio.android.btlocationservice.DeviceEntry deviceEntry = new com.obrolio.android.btlocationservice.DeviceEntry();
                                    deviceEntry.name = deviceName;
                                    deviceEntry.address = deviceAddress;
                                    deviceEntry.rssi = deviceSignal;
                                    deviceList.add(deviceEntry);
                                }
                            } catch (Exception e) {
                                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NOT VALID BT FINGERPRINT!");
                                e.printStackTrace();
                            }
                        }

                        // BtLocationService scores the stored devices against the parsed text of
                        // the view.
                        int distance = BtLocationService.fingerprintDistance(deviceList,
                                BtLocationService.parseFingerprints(((GnEditText) sourceView).getText()));
                        if (distance < minDistance) {
                            minDistance = distance;
                            closestRow = dataRow;
                        }

                        // Filter
                        break;

                    }
                }
            }
        }

        // Rewrite rows with minimal distance row
        rows.getRows().clear();

        if (closestRow != null) {
            rows.getRows().add(closestRow);
        }

        return rows;
    }


    /**
     * Cell id variant: all three fields of cid;lac;signal are integers, so a line like 1234;56;-80
     * parses, while any non-numeric field skips that line with a log entry.
     */
    public static DtRows filterCellIdRows(View sourceView, DtRows rows) {
        String dataFieldName = StringUtils2.getMapValue("gn:data_field", sourceView.getTag());

        int minDistance = Integer.MAX_VALUE;
        Map<String, GnValue> closestRow = null;

        for (Map<String, GnValue> dataRow : rows.getRows()) {
            for (String dataColumn : dataRow.keySet()) {
                // if found corresponding data column
                if (dataColumn.equals(dataFieldName)) {
                    CellInfoList cellInfoList = new CellInfoList();

                    GnValue dataValue = dataRow.get(dataColumn);
                    if (dataValue.getValue() != null) {
                        // Parse the data
                        String[] dataArray = (((DtText) dataValue.getValue()).getText()).split("\n");
                        for (String s : dataArray) {
                            try {
                                // Parse the data string
                                String[] parts = s.split(";");

                                if (parts.length > 2) {
                                    int cellId = Integer.parseInt(parts[0]);
                                    int lac = Integer.parseInt(parts[1]);
                                    int signal = Integer.parseInt(parts[2]);

                                    // Add the entry to the cell list
                                    CellEntry cellEntry = new CellEntry();
                                    cellEntry.cid = cellId;
                                    cellEntry.lac = lac;
                                    cellEntry.signal = signal;
                                    cellInfoList.add(cellEntry);
                                }
                            } catch (Exception e) {
                                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "NOT VALID GSM FINGERPRINT!");
                                e.printStackTrace();
                            }
                        }

                        // OcidLocationService computes the distance between the stored cells and
                        // the cells parsed from the view.
                        int distance = OcidLocationService.signalDistance(cellInfoList,
                                OcidLocationService.parseCellList(((GnEditText) sourceView).getText()));
                        if (distance < minDistance) {
                            minDistance = distance;
                            closestRow = dataRow;
                        }

                        // Filter
                        break;

                    }
                }
            }
        }

        // Rewrite rows with minimal distance row
        rows.getRows().clear();

        // As in the other filters, rows now holds at most one entry, and the row object itself is
        // reused rather than copied.
        if (closestRow != null) {
            rows.getRows().add(closestRow);
        }

        return rows;
    }
}
