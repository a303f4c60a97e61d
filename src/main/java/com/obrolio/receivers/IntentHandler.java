package com.obrolio.receivers;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A process-wide registry that hands each intent with an action to every registered listener.
 */
public class IntentHandler {

	/**
	 * Singleton instance
	 */
	private static IntentHandler INSTANCE = null;

	/**
	 * Registered intent listeners
	 */
	private List<IntentEventListener> intentListeners;

	/**
	 * Adds a listener for broadcast intents.
	 * 
	 * @param newIntentListener
	 *            Listener to be added.
	 */
	public void addIntentEventListener(IntentEventListener newIntentListener) {
		if (intentListeners == null) {
			intentListeners = new ArrayList<IntentEventListener>();
		}

		// Registration skips listeners equal to one already held, so each gets an intent once.
		if (!intentListeners.contains(newIntentListener))
			intentListeners.add(newIntentListener);
	}

	/**
	 * Dispatches an intent to all listeners.
	 * 
	 * @param intent
	 *            A broadcast result to be dispatched.
	 */
	private void notifyIntentEventListeners(Intent intent) {
		// Used temporary array to avoid ConcurrentModificationException
		if (intentListeners != null) {
			// Listeners are called on a copy, so one that registers another during a callback does
			// not break the loop. The new one only sees later intents.
			List<IntentEventListener> tempListenersCopy = new ArrayList<IntentEventListener>(
					intentListeners);
			for (IntentEventListener listener : tempListenersCopy) {
				listener.newIntentArrived(intent);
			}
		}
	}

	/**
	 * Singleton method, always returns the only instance of this class.
	 * 
	 * @return IntentHandler object instance.
	 */
	public static IntentHandler getInstance() {
		// Double-checked locking. INSTANCE is not volatile, so another thread may see it before
		// construction has finished.
		if (INSTANCE == null) {
			synchronized (IntentHandler.class) {
				if (INSTANCE == null) {
					try {
						INSTANCE = new IntentHandler();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		return INSTANCE;
	}

	/**
	 * Matches on exact runtime class, not on equality or subclass, so any instance of the same
	 * class counts.
	 */
	public boolean checkIfEventListenerExistsAsClass(
			IntentEventListener obj) {
		if (intentListeners == null) {
			return false;
		}
		for (IntentEventListener listener : intentListeners) {
			if (listener.getClass().equals(obj.getClass())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Forwards an intent that has an action to all listeners.
	 */
	public void resolveIntent(Intent intent) {
		// Intents with a null action are dropped before reaching listeners.
		if (intent.getAction() != null) {
			notifyIntentEventListeners(intent);
		}
	}

	/**
	 * Kills the instance.
	 */
	public static void close() {
		// Clears the listeners before dropping the instance, so a caller still holding the old
		// reference sees an empty list. The next getInstance() builds a new one.
		if (INSTANCE != null) {
			if (INSTANCE.intentListeners != null)
				INSTANCE.intentListeners.clear();

			INSTANCE = null;
		}
	}
}
