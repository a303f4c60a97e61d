/*
 * Names an ArrayList of DeviceEntry for discovery results and fingerprints.
 */
package com.obrolio.android.btlocationservice;

import java.util.ArrayList;

public class DeviceList extends ArrayList<DeviceEntry> {
}
