package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.logging.Logger2;
import com.obrolio.services.async.BundleCallback;
import com.obrolio.utils.NetworkUtils;

/**
 * This class extends BroadcastReceiver for listening the networks status change
 * and return it to the caller service/activity via callback
 */
public class IntentBroadcastRecieverNetwork extends BroadcastReceiver {
	/**
	 * Defines the name of network on callback telling that network went on
	 */
	public static String KEY_NETWORK_ON = "KEY_NETWORK_ON";

	/**
	 * Defines the name of network on callback telling that network went off
	 */
	public static String KEY_NETWORK_OFF = "KEY_NETWORK_OFF";

	private static String TAG = IntentBroadcastRecieverNetwork.class.getName();
	private BundleCallback implementingClass = null;

	/**
	 * The callback is never null-checked; passing null makes onReceive throw on the first
	 * broadcast that has extras.
	 */
	public IntentBroadcastRecieverNetwork(BundleCallback implementingClass) {
		this.implementingClass = implementingClass;
	}

	/**
	 * The onReceive method is called when the BroadcastReceiver is receiving an
	 * Intent broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts that carry no extras are ignored, so no callback fires for them.
		if (intent.getExtras() != null) {
			Bundle bundle = new Bundle();
			// The extras are never read; the current state is asked from NetworkUtils, so the
			// bundle reports the state now, not the one the broadcast described.
			if (NetworkUtils.isNetworkConnected()) {
				// success
				bundle.putString(KEY_NETWORK_ON, null);

				// Only the key's presence carries meaning, since its value is null; callers must
				// test containsKey, not getString.
				implementingClass.processFinish(bundle);

				Logger2.logGroup(Logger2.LogGroup.OTHER, TAG,
						"Network connected");
			} else {
				bundle = new Bundle();
				bundle.putString(KEY_NETWORK_OFF, null);

				implementingClass.processFinish(bundle);

				Logger2.logGroup(Logger2.LogGroup.OTHER, TAG,
						"There's no network connectivity");
			}
		}
	}
}
