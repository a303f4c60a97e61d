/*
 * Requests an SSO password reset in the background and turns any exception into a null result. It
 * then shows an error dialog when the returned code is not "0" and an error description is
 * present, appending that description to the message. The listener always receives the result,
 * null included, tagged "CALLBACK_RESET_SSO_PW".
 */
package com.obrolio.services.address;

import android.os.AsyncTask;

import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.UserAuthService;
import com.obrolio.services.async.GenericCallback;
import com.obrolio.utils.DialogHelper;

public class AsyncSsoPasswordReset extends AsyncTask<LoginData, Void, SsoUser> {
	private GenericCallback listener = null;
	private int serverId;

	public AsyncSsoPasswordReset(GenericCallback listener, int serverId){
		this.listener = listener;
		this.serverId = serverId;
	}

	@Override
	protected SsoUser doInBackground(LoginData... loginData) {
        try {
        	return UserAuthService.resetPassword(new SsoUser(), loginData[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

    protected void onPostExecute(SsoUser result) {
    	deliverReset(result);
    }
    
    protected void deliverReset(SsoUser result) {
    	if(result != null && !result.getCode().equals("0") && result.getErrorDescription() != null && !result.getErrorDescription().equals("")){
    		DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxResetPasswordError") + result.getErrorDescription());
    	}
    		
		listener.processFinish(result, "CALLBACK_RESET_SSO_PW");
    }

}
