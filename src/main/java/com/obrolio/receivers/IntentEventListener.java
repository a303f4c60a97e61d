package com.obrolio.receivers;

import android.content.Intent;

/**
 * Defines methods for creating inter-entity listeners. Implement these methods
 * if you want to receive notifications when a broadcast message (Intent) has
 * been received. Don't forget to register a listener via the IntentHandler!
 */
public interface IntentEventListener {
	/**
	 * Notifies about a new broadcast event.
	 * 
	 * @param result
	 *            Broadcast-receiver result.
	 */
	void newIntentArrived(Intent result);
}
