/*
 * One scanned device: name, address, RSSI, transmit power and parsed beacon.
 */
package com.obrolio.android.blelocationservice;

public class DeviceEntry {
    public String name;
    public String address;
    public int rssi;
    public IBeacon beacon;
    public int txPower;
}
