/*
 * Broadcast receiver that passes every intent it receives, unchanged, to
 * IntentHandler.getInstance().resolveIntent.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IntentBroadcastRecieverGateway extends BroadcastReceiver {
 

	@Override
	public void onReceive(Context cntxt, Intent intent) {
		 IntentHandler.getInstance().resolveIntent(intent);
	}
}
