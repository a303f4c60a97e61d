/*
 * Broadcast receiver whose onReceive does nothing with any intent it gets.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context con, Intent intent) {
	}
}
