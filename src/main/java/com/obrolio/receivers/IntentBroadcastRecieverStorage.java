package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.services.async.BundleCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This class extends BroadcastReceiver for listening to database and
 * replication events and returns them to the registered listeners via callback
 */
public class IntentBroadcastRecieverStorage extends BroadcastReceiver {
	/**
	 * Defines the intent name of the database change notification
	 */
	public static String RECIEVER_EVENT_DATABASE = "com.obrolio.DATABASE_CHANGE";

	/**
	 * Bundle key of the callback for the first run Intent event
	 */
	public static String CALLBACK_FIRST_RUN = "CALLBACK_FIRST_RUN";

	/**
	 * Bundle key of the callback for the first run progress Intent event
	 */
	public static String CALLBACK_FIRST_RUN_PROGRESS = "CALLBACK_FIRST_RUN_PROGRESS";

	/**
	 * Bundle key of the callback for the DB housekeeping start
	 */
	public static String CALLBACK_DB_HOUSKEEPING_START = "CALLBACK_DB_HOUSKEEPING_START";

	/**
	 * Bundle key of the callback for the DB housekeeping stop
	 */
	public static String CALLBACK_DB_HOUSKEEPING_STOP = "CALLBACK_DB_HOUSKEEPING_STOP";

	/**
	 * Bundle key of the callback for the DB reset
	 */
	public static String CALLBACK_DB_RESET = "CALLBACK_DB_RESET";

	/**
	 * Bundle key of the callback for the DB reindexing progress
	 */
	public static String CALLBACK_DB_REINDEXING_PROGRESS = "CALLBACK_DB_REINDEXING_PROGRESS";

	/**
	 * Bundle key of the callback for the DB reindexing idle
	 */
	public static String CALLBACK_DB_REINDEXING_IDLE = "CALLBACK_DB_REINDEXING_IDLE";

	public static final String TAG = IntentBroadcastRecieverStorage.class
			.getName();

	/**
	 * Stays null until the first listener is added, and onReceive drops every broadcast until
	 * then.
	 */
	private List<BundleCallback> broadcastReceiverListeners;

	/**
	 * Dispatches a Bundle to all registered listeners.
	 * 
	 * @param eventCallbackBundle
	 *            Bundle object containing additional information relevant to
	 *            the Intent.
	 */
	private void dispatchIntentBroadcastEvent(Bundle eventCallbackBundle) {
		// Iterates the live list, so a listener that adds another listener from processFinish
		// triggers a ConcurrentModificationException.
		for (final BundleCallback receiverListener : broadcastReceiverListeners) {
			receiverListener.processFinish(eventCallbackBundle);
		}
	}

	/**
	 * Adds a listener for broadcast events.
	 * 
	 * @param newBroadcastListener
	 *            Listener to be added.
	 */
	public void addIntentBroadcastRecieverListener(
			BundleCallback newBroadcastListener) {
		if (broadcastReceiverListeners == null) {
			broadcastReceiverListeners = new ArrayList<BundleCallback>();
		}

		// Duplicates are skipped by equals(), so each listener gets each event once. There is no
		// way to remove a listener.
		if (!broadcastReceiverListeners.contains(newBroadcastListener))
			broadcastReceiverListeners.add(newBroadcastListener);
	}

	/**
	 * The onReceive method is called when the BroadcastReceiver is receiving an
	 * Intent broadcast.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (broadcastReceiverListeners == null) {
			return;
		}

		Bundle bundle = new Bundle();
		// getAction() is dereferenced without a check, so an intent with no action throws here.
		if (intent.getAction().equals("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE")) {
			// first run replication is completed
			bundle.putString(CALLBACK_FIRST_RUN, CALLBACK_FIRST_RUN);

			// Every branch builds a new bundle holding one event, and all listeners share that
			// same instance.
			dispatchIntentBroadcastEvent(bundle);
		} else if (intent.getAction().equals(
				"com.obrolio.FIRST_RUN_PROGRESS_CHANGED")) {
			// first run replication progress has changed
			bundle.putString(CALLBACK_FIRST_RUN_PROGRESS,
					CALLBACK_FIRST_RUN_PROGRESS);

			// A missing extra becomes 0, so 0 of 0 means the counts were absent, not that no work
			// remains.
			bundle.putInt("progressProcessed",
					intent.getIntExtra("progressProcessed", 0));
			bundle.putInt("progressTotal",
					intent.getIntExtra("progressTotal", 0));

			dispatchIntentBroadcastEvent(bundle);
		} else if (intent.getAction().equals(
				"com.obrolio.DATABASE_CHANGE")) {
			// Unlike the other events, this bundle has no marker key, only "document". Listeners
			// tell it apart by that key, and its value may be null.
			bundle.putString("document", intent.getStringExtra("document"));

			dispatchIntentBroadcastEvent(bundle);
		} else if (intent.getAction().equals(
				"com.obrolio.DB_HOUSEKEEPING_START")) {
			// database housekeeping has started
			bundle.putString(CALLBACK_DB_HOUSKEEPING_START,
					CALLBACK_DB_HOUSKEEPING_START);

			dispatchIntentBroadcastEvent(bundle);
		} else if (intent.getAction().equals(
				"com.obrolio.DB_HOUSEKEEPING_STOP")) {
			// database housekeeping has stopped
			bundle.putString(CALLBACK_DB_HOUSKEEPING_STOP,
					CALLBACK_DB_HOUSKEEPING_STOP);

			dispatchIntentBroadcastEvent(bundle);
		} else if (intent.getAction().equals("com.obrolio.DB_RESET_FINISHED")) {
			// database reset has finished
			bundle.putString(CALLBACK_DB_RESET, CALLBACK_DB_RESET);

			dispatchIntentBroadcastEvent(bundle);
		} else if (intent.getAction().equals(
				"com.obrolio.DB_REINDEXING_PROGRESS")) {
			// database reindexing is in progress
			bundle.putString(CALLBACK_DB_REINDEXING_PROGRESS,
					CALLBACK_DB_REINDEXING_PROGRESS);

			dispatchIntentBroadcastEvent(bundle);
		} else if (intent.getAction().equals(
				"com.obrolio.DB_REINDEXING_IDLE")) {
			// database reindexing is idle
			bundle.putString(CALLBACK_DB_REINDEXING_IDLE,
					CALLBACK_DB_REINDEXING_IDLE);

			// Actions not listed here are dropped silently.
			dispatchIntentBroadcastEvent(bundle);
		}
	}
}
