/*
 * Callback that BroadcastsIntentHandler invokes for each broadcast intent that has an action.
 */
package com.obrolio.receivers;

import android.content.Intent;

public interface BroadcastedIntentEventListener {

	public void newBroadcastIntentArrived(Intent intent);
}
