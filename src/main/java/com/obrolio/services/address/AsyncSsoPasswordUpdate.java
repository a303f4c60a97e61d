/*
 * Updates an SSO user's password in the background in two steps: the given user's ticket is
 * checked first, and the user returned by that check is passed to updateUser. An exception in
 * either step yields null. A code other than "0" with a non-empty error description raises a
 * dialog ending in that description, and the listener always gets the result tagged
 * "CALLBACK_UPDATE_SSO_PW".
 */
package com.obrolio.services.address;

import android.content.Context;
import android.os.AsyncTask;

import com.obrolio.entities.SsoUser;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.UserAuthService;
import com.obrolio.services.async.GenericCallback;
import com.obrolio.utils.DialogHelper;

public class AsyncSsoPasswordUpdate extends AsyncTask<SsoUser, Void, SsoUser> {
	private GenericCallback listener = null;
	private int serverId;
	private Context context;

	public AsyncSsoPasswordUpdate(Context context, GenericCallback listener, int serverId){
		this.context = context;
		this.listener = listener;
		this.serverId = serverId;
	}

	@Override
	protected SsoUser doInBackground(SsoUser... users) {
        try {
        	SsoUser ticketUser = UserAuthService.checkTicket(context, users[0]);
        	return UserAuthService.updateUser(context, ticketUser);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    protected void onPostExecute(SsoUser result) {
    	deliverUpdate(result);
    }
    
    protected void deliverUpdate(SsoUser result) {    	
    	// A code of "0" shows no dialog even when a description is present.
    	if(result != null && !result.getCode().equals("0") && result.getErrorDescription() != null && !result.getErrorDescription().equals("")){
    		DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxResetPasswordUpdateError") + result.getErrorDescription());
    	}
    		
		listener.processFinish(result, "CALLBACK_UPDATE_SSO_PW");	
    }

}
