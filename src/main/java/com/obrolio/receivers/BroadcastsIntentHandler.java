/*
 * Lazily created singleton that fans broadcast intents out to registered listeners. resolveIntent
 * drops intents without an action and passes the rest to every listener. close clears the
 * listeners and discards the instance, so the next getInstance starts with none.
 */
package com.obrolio.receivers;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BroadcastsIntentHandler {

    private static BroadcastsIntentHandler INSTANCE;
    private List<BroadcastedIntentEventListener> intentListeners;
    private static final String TAG = BroadcastsIntentHandler.class.getName();

    public static BroadcastsIntentHandler getInstance() {
		if (INSTANCE == null) {
			synchronized (BroadcastsIntentHandler.class) {
				if (((INSTANCE == null))) {
					try {
						INSTANCE = new BroadcastsIntentHandler();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}
		return INSTANCE;
	}

    public void addBroadcastedIntentEventListener(BroadcastedIntentEventListener l) {
        if (intentListeners == null) {
            intentListeners = new ArrayList<BroadcastedIntentEventListener>();
        }
        // The check uses equals on the list, so registering the same listener twice keeps one
        // entry.
        if (!intentListeners.contains(l)) {
            intentListeners.add(l);
        }
    }

	private void notifyIntentEventListeners(Intent intent) {
		 if(intent.getAction().equals("com.obrolio.CONFIGURATION_REPLICATED")){
			 Log.e(TAG, "REDEPLOY APP NOTIFY INTENT LISTENERS:"+intent.getStringExtra("appId"));
		 }
		if (intentListeners != null) {
			// Dispatch runs over a copy, so the list can change during a callback. A listener that
			// throws is logged and the remaining listeners still run.
			List<BroadcastedIntentEventListener> temp = new ArrayList<BroadcastedIntentEventListener>(intentListeners);
			Iterator<BroadcastedIntentEventListener> iterator = temp.iterator();
			while (iterator.hasNext()) {
				try {
					BroadcastedIntentEventListener l = iterator.next();
					if(l!=null){
						l.newBroadcastIntentArrived(intent);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void resolveIntent(Intent intent) {
		// The null check matters because dispatch calls equals on the action.
		if (intent.getAction() != null) {
			notifyIntentEventListeners(intent);
		}
	}

	public static void close() {
        if (INSTANCE != null) {
            if (INSTANCE.intentListeners != null) {
                INSTANCE.intentListeners.clear();
            }
            INSTANCE = null;
        }
	}
}
