/*
 * Plain holder for one access point's network name, hardware address and signal level.
 */
package com.obrolio.android.wifilocationservice;

public class AccessPoint{
	public String ssid;
	public String bssid;
	public int level;
}
