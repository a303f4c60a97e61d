/*
 * Holds one discovered device's name, address and RSSI.
 */
package com.obrolio.android.btlocationservice;

public class DeviceEntry {
    public String name;
    public String address;
    public int rssi;
}
