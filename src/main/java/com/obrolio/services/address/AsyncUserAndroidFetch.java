/*
 * Fetches an AgUserAndroid record for the first given user name in the background, using the
 * server id, token and forceUpdate flag fixed at construction. It hands the record to a
 * UserReceivedCallback on the main thread.
 */
package com.obrolio.services.address;

import android.content.Context;
import android.os.AsyncTask;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.services.AgUserService;
import com.obrolio.services.async.UserReceivedCallback;

public class AsyncUserAndroidFetch extends AsyncTask<String, Void, AgUserAndroid>{
	private UserReceivedCallback listener;
	private Context context;
	private int serverId;
	private String token;
	private boolean forceUpdate = false;
	
	public AsyncUserAndroidFetch(Context context, UserReceivedCallback listener, int serverId, String token, boolean forceUpdate){
		this.context = context;
		this.listener = listener;
		this.serverId = serverId;
		this.token = token;
		this.forceUpdate = forceUpdate;
	}

	@Override
	protected AgUserAndroid doInBackground(String... userNames) {
		return AgUserService.fetchAgUser(serverId, userNames[0],  token, forceUpdate);
	}
	
    protected void onPostExecute(AgUserAndroid result) {
    	deliverUser(result);
    }

	protected void deliverUser(AgUserAndroid result) {
		try {
			if(result != null){
				if(result.getId() != null){
					// A result whose id is one of these three error values is dropped and the
					// listener is never called; a null result or any other id is delivered.
					if(result.getId().equals("Error_GINSTRDISABLED") 
							|| result.getId().equals("Error_ACCOUNTDISABLED") 
							|| result.getId().equals("Error_OLDLAUNCHER"))
						return;
				}
			}
			listener.onUserReceived(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
