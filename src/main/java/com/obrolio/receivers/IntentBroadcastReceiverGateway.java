/*
 * Runtime-registered receiver that is the single entry point for the app's own broadcast actions
 * and for connectivity changes. It hands each intent to the BroadcastsIntentHandler singleton.
 * registerReciever must run first: it subscribes to the listed actions and keeps the context that
 * unregisterReceiver later uses. Connectivity broadcasts are rewritten into KEY_NETWORK_ON or
 * KEY_NETWORK_OFF before dispatch, so listeners compare against those two actions rather than the
 * platform one.
 */
package com.obrolio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import com.obrolio.utils.NetworkUtils;

public class IntentBroadcastReceiverGateway extends BroadcastReceiver {
    
	public static final String INTENT_OBROLIO_DISABLED = "com.obrolio.OBROLIO_DISABLED";
	public static final String INTENT_ACCOUNT_DISABLED = "com.obrolio.ACCOUNT_DISABLED";
	public static final String INTENT_CONFIGURATION_REPLICATED = "com.obrolio.CONFIGURATION_REPLICATED";
	public static final String INTENT_FIRST_REPLICATION = "com.obrolio.FIRST_RUN_REPLICATION_COMPLETE";
	public static final String INTENT_PROGRESS_REPLICATION = "com.obrolio.FIRST_RUN_PROGRESS_CHANGED";
	/**
	 * Keys for the extras carried by the replication and first-run progress broadcasts.
	 */
	public static final String INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME = "INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME";
	public static final String INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP = "INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP";
	public static final String INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED = "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_PROCESSED";
	public static final String INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL = "INTENT_FIRST_RUN_PROGRESS_EXTRA_PROGRESS_TOTAL";
	public static final String INTENT_DB_RESET_FINISHED = "com.obrolio.DB_RESET_FINISHED";
	public static final String INTENT_LAUNCHER_DISABLED = "com.obrolio.LAUNCHER_DISABLED";
	public static final String INTENT_DB_REINDEXING_PROGRESS = "com.obrolio.DB_REINDEXING_PROGRESS";
	public static final String INTENT_DB_REINDEXING_IDLE = "com.obrolio.DB_REINDEXING_IDLE";
	public static final String INTENT_DB_REINDEXING_START = "com.obrolio.DB_REINDEXING_START";
	public static final String INTENT_DB_HOUSEKEEPING_START = "com.obrolio.DB_HOUSEKEEPING_START";
	public static final String INTENT_DB_HOUSEKEEPING_STOP = "com.obrolio.DB_HOUSEKEEPING_STOP";
	public static final String INTENT_APPLICATION_INSTALLED = "com.obrolio.APPLICATION_INSTALLED";
	public static final String INTENT_APPLICATION_UNINSTALLED = "com.obrolio.APPLICATION_UNINSTALLED";
	/**
	 * These two actions are not in the filter; onReceive substitutes them for the connectivity
	 * action.
	 */
	public static final String KEY_NETWORK_ON = "com.obrolio.KEY_NETWORK_ON";
	public static final String KEY_NETWORK_OFF = "com.obrolio.KEY_NETWORK_OFF";
	public static final String INTENT_DB_UNAUTHORIZED = "com.obrolio.DB_UNAUTHORIZED";
	public static final String REMOVE_OBROLIO_APP_LAUNCHER = "com.obrolio.REMOVE_OBROLIO_APP_LAUNCHER";
	private static final String TAG = IntentBroadcastReceiverGateway.class.getName();
	/**
	 * Tracks registration, so unregisterReceiver acts at most once per registration.
	 */
	boolean isReceiverRegistered;
	private Context context; 
	 
    public void registerReciever(Context context){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_CONFIGURATION_REPLICATED);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(INTENT_FIRST_REPLICATION);
		intentFilter.addAction(INTENT_PROGRESS_REPLICATION);
		intentFilter.addAction(INTENT_DB_HOUSEKEEPING_START);
		intentFilter.addAction(INTENT_DB_HOUSEKEEPING_STOP);
		intentFilter.addAction(INTENT_DB_RESET_FINISHED);
		intentFilter.addAction(INTENT_DB_REINDEXING_START);
		intentFilter.addAction(INTENT_DB_REINDEXING_PROGRESS);
		intentFilter.addAction(INTENT_DB_REINDEXING_IDLE);
		intentFilter.addAction(INTENT_APPLICATION_INSTALLED);
		intentFilter.addAction(INTENT_APPLICATION_UNINSTALLED);
		intentFilter.addAction(INTENT_DB_UNAUTHORIZED);
	    intentFilter.addAction(INTENT_LAUNCHER_DISABLED);
	    intentFilter.addAction(INTENT_OBROLIO_DISABLED);
	    intentFilter.addAction(INTENT_ACCOUNT_DISABLED);
	    intentFilter.addAction(REMOVE_OBROLIO_APP_LAUNCHER);
		try{
			// On API 33 (TIRAMISU) and later the receiver is registered as not exported, so
			// broadcasts from other apps are not delivered to it. Earlier versions use the
			// two-argument form.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(this, intentFilter);
			}
			this.context = context;
			Log.e(TAG, "registered receiver");
			
		}finally{
			// Set in finally, so the flag becomes true once this block is entered, whether or not
			// registration returned normally.
			isReceiverRegistered = true;
		}
    }
    
    @Override
	public void onReceive(Context cntxt, Intent intent) {
    	// The network state is checked at delivery time, and the same Intent object is reused with
    	// the new action. Intents with other actions pass through unchanged.
    	if (intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    		if (NetworkUtils.isNetworkConnected()) {
    			intent.setAction(KEY_NETWORK_ON);
    		} else {
    			intent.setAction(KEY_NETWORK_OFF);
    		}
		}
    	 // Every intent reaches resolveIntent, including one with a null action, which
    	 // resolveIntent then ignores.
    	 BroadcastsIntentHandler.getInstance().resolveIntent(intent);
	}
    
   public boolean isReceiverRegistered(){
	   return isReceiverRegistered;
   }
  
   public void unregisterReceiver(){
	   if(isReceiverRegistered){
		   // Unregisters from the context saved at registration; a second call does nothing
		   // because the flag has been cleared.
		   context.unregisterReceiver(this); 
		   isReceiverRegistered = false;
		   Log.e(TAG, "unregistered receiver");
	   }
   }
}
