/*
 * Fetches an AgUser for the first given user name in the background and passes it to a
 * GenericCallback on the main thread, unless its id marks one of three error states.
 */
package com.obrolio.services.address;

import android.os.AsyncTask;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.obrolio.services.AgUserService;
import com.obrolio.services.async.GenericCallback;

public class AsyncUserFetch extends AsyncTask<String, Void, AgUser>{
	private GenericCallback listener = null;
	private int serverId;
	private String token;
	private boolean forceUpdate = false;
	
	/**
	 * forceUpdate stays false with this constructor.
	 */
	public AsyncUserFetch(GenericCallback listener, int serverId, String token){
		this.listener = listener;
		this.serverId = serverId;
		this.token = token;
	}

	public AsyncUserFetch(GenericCallback listener, int serverId, String token, boolean forceUpdate){
		this.listener = listener;
		this.serverId = serverId;
		this.token = token;
		this.forceUpdate = forceUpdate;
	}

	@Override
	protected AgUser doInBackground(String... userNames) {
		return AgUserService.fetchAgUser(serverId, userNames[0],  token, forceUpdate);
	}
	
    protected void onPostExecute(AgUser result) {
    	deliverUser(result);
    }

	protected void deliverUser(AgUser result) {
		if(result != null){
			if(result.getId() != null){
				// These ids end delivery silently; a null result is still passed on.
				if(result.getId().equals("Error_GINSTRDISABLED") 
						|| result.getId().equals("Error_ACCOUNTDISABLED") 
						|| result.getId().equals("Error_OLDLAUNCHER"))
					return;
			}
		}
		// A null listener skips the callback without error.
		if(listener != null){
			listener.processFinish(result);
		}
	}
	
}
