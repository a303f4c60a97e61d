/*
 * Turns Wi-Fi scans into ServiceResult objects for a ServiceBase consumer. onStart registers a
 * receiver and requests a scan. Each time the receiver's callback runs, the current scan results
 * are copied into a ScanResultList and dispatched. In continuous mode the callback then requests
 * the next scan, so results keep coming until onStop unregisters the receiver. Static helpers
 * parse "SSID;BSSID;LEVEL" text into the same list type and score how far apart two lists are by
 * signal level.
 */
package com.obrolio.android.wifilocationservice;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obrolio.android.service.base.ServiceBase;
import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.logging.ServiceLogger;

import java.util.List;

public class WiFiLocationService extends ServiceBase{

	public WiFiLocationService(Context context, String serviceTag) {
		super(context, serviceTag);

		// The context is kept for registering and unregistering the receiver; the logger must
		// exist before the first log call, because log() silently drops messages while it is null.
		this.context = context;
		logger = new ServiceLogger(context);
		logger.initialize();

		wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		
		log(Log.INFO, "WiFiLocationService", "service initialized!");
	}

	/**
	 * Read after every dispatched result to decide whether to request another scan; changing it
	 * takes effect from the next callback.
	 */
	private boolean continuousMode = false;

	private Context context;

	private ServiceLogger logger;

	private WifiManager wifiManager;

	
	
	
	private WiFiBroadcastReceiver scanReceiver = new WiFiBroadcastReceiver() {
		
		@Override
		protected void onWiFiStateReceived() {
			log(Log.INFO, "WiFiLocationService", "onWiFiStateReceived!");

			try {
				if(wifiManager != null){

					// Stays null when Wi-Fi is not enabled, so a ServiceResult wrapping null is
					// still dispatched in that case.
					ScanResultList scanResult = null;
					if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
						List<ScanResult> scanResults = wifiManager.getScanResults();

						scanResult = new ScanResultList();
						for (ScanResult myResult : scanResults) {
							AccessPoint ap = new AccessPoint();
							ap.bssid = myResult.BSSID;
							ap.level = myResult.level;
							ap.ssid = myResult.SSID;

							log(Log.INFO, "WiFiLocationService", ap.ssid + " = " + ap.bssid + " = " + ap.level);
							scanResult.add(ap);
						}



					}

					ServiceResult sr = new ServiceResult(scanResult); 
					dispatchResult(sr);

					// Requesting the next scan from inside the callback is what keeps results
					// flowing; without it only one result per onStart arrives.
					if(continuousMode){
						log(Log.INFO, "WiFiLocationService", "repeat wifi scanning");
						wifiManager.startScan();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	@Override
	public void onStart() {
		log(Log.INFO, "WiFiLocationService", "service started!");

		// Registering before startScan lets the receiver catch the broadcast from this first scan.
		context.registerReceiver(scanReceiver, scanReceiver.getIntentFilter());

		wifiManager.startScan();		
	}

	@Override
	public void onStop() {
		log(Log.INFO, "WiFiLocationService", "service stopped!");

		// Must follow a matching onStart; this is the only place the receiver is released.
		context.unregisterReceiver(scanReceiver);
	}

	public void setContinuousMode(boolean method){
		log(Log.INFO, "WiFiLocationService", "ContinuousMode = " + method);

		continuousMode = method;
	}



	public void log(int level, String tags, String msg){
		if(logger != null ){
			logger.log(level, tags, msg);
		}
	}

	/**
	 * Sums the level differences of access points present in both lists.
	 *
	 * @return the summed distance, or Integer.MAX_VALUE if no access point matches
	 */
	public static int computeSignalDistance(ScanResultList sl1, ScanResultList sl2) {
		// Every matching pair is counted, so a BSSID repeated in either list adds several deltas.
		// Example: sl1 {A:-50, B:-70}, sl2 {A:-55, C:-60} gives |-50 - -55| = 5.
		int result = 0;

		boolean atLeastOneFound = false;

		for (AccessPoint ap1 : sl1) {

			for (AccessPoint ap2 : sl2) {
				if (ap1.bssid.equals(ap2.bssid)) {
					int delta = Math.abs(ap1.level - ap2.level);
					result += delta;
					atLeastOneFound = true;
				}
			}
		}

		// With no shared BSSID, including when either list is empty, Integer.MAX_VALUE ranks the
		// pair as farthest apart.
		if (atLeastOneFound)
			return result;
		else
			return Integer.MAX_VALUE;

	}


	/**
	 * Parses scan results given one per line as SSID;BSSID;LEVEL.
	 *
	 * @param locationDataAsString the location data as string
	 * @return the parsed access points
	 */
	public static ScanResultList parseScanResults(String locationDataAsString){

		ScanResultList result = new ScanResultList();

		// Empty input yields one empty line, which fails at decoded[1] and leaves the list empty.
		String[] resultsAsString = locationDataAsString.split("\n");

		// One try covers the whole loop, so the first malformed line ends parsing; earlier lines
		// are kept. For example, "x;aa;-40\nbad" returns one access point.
		try {
			for (String singleSRAsString : resultsAsString) {

				String[] decoded  = singleSRAsString.split(";");

				String a_sSsid = decoded[0]; 
				String a_sBssid = decoded[1];
				// A non-numeric level throws NumberFormatException; any fields after the third are
				// ignored.
				int a_sLevel = Integer.parseInt(decoded[2]);

				AccessPoint ap = new AccessPoint();
				ap.ssid=a_sSsid;
				ap.bssid=a_sBssid;
				ap.level=a_sLevel;

				result.add(ap);
			}
		} catch (Exception e) {
			Log.e("WiFiLocationService", e.getMessage(), e);
		}

		return result;
	}


	public boolean fireStartCallbacks() {
		// True only for WIFI_STATE_ENABLED; the disabling, enabling and unknown states all give
		// false.
		if(wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
			return true;
		}
		else
			return false;
	}
	
}
