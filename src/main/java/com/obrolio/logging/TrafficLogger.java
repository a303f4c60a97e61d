/*
 * Logs this app's cumulative received and sent byte counts from TrafficStats for its UID, with a
 * caller-supplied endpoint appended and sizes formatted in binary units.
 */
package com.obrolio.logging;

import android.net.TrafficStats;

import com.obrolio.logging.Logger2.LogGroup;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class TrafficLogger
{
	private static final String TAG = TrafficLogger.class.getName();
	
	public static void logTraffic(String endpoint)
	{
		int appUid = android.os.Process.myUid();
		
		long rxBytes = TrafficStats.getUidRxBytes(appUid);
		long txBytes = TrafficStats.getUidTxBytes(appUid);
		
		Logger2.logGroup(LogGroup.TRAFFIC, TAG, "Since install, received: "+ formatBytes(rxBytes) +" , transmitted: "+ formatBytes(txBytes) + ", total: "+ formatBytes(rxBytes + txBytes) +" "+ endpoint);
	}
	
	/**
	 * Values under 1024 print as plain bytes. Otherwise each loop pass shifts by 10 bits and
	 * advances from K. For 1,572,864 bytes one pass gives 1536 and M, so the result is 1.50 MB.
	 * Long.MIN_VALUE is clamped because Math.abs overflows on it, and signum restores the sign.
	 */
	public static String formatBytes(long bytes)
	{
		long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
		if (absB < 1024) {
			return bytes + " B";
		}
		long value = absB;
		CharacterIterator ci = new StringCharacterIterator("KMGTPE");
		for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
			value >>= 10;
			ci.next();
		}
		value *= Long.signum(bytes);
		return String.format("%.2f %cB", value / 1024.0, ci.current());
	}
	
}
