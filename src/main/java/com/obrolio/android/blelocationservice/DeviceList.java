/*
 * Names an ArrayList of DeviceEntry for scan batches and fingerprints.
 */
package com.obrolio.android.blelocationservice;

import java.util.ArrayList;

public class DeviceList extends ArrayList<DeviceEntry> {
}
