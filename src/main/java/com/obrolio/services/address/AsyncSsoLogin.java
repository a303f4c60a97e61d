/*
 * Runs an SSO login off the main thread and reports the resulting user to a GenericCallback.
 * doInBackground calls the UserAuthService method matching the login type and keeps the login
 * data. On a null result, and unless quiet is set, deliverLogin looks for a locally stored user
 * with the same credentials and shows an error dialog only when none is found. A non-null result
 * is marked as a follow-up when requested, and the listener is called in every case, with null
 * when the login failed.
 */
package com.obrolio.services.address;

import android.os.AsyncTask;

import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.UserAuthService;
import com.obrolio.services.async.GenericCallback;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.ErrorCodes;

public class AsyncSsoLogin extends AsyncTask<LoginData, Void, SsoUser> {
    private int position;
    private GenericCallback listener;
    private LoginType loginType;
    private LoginData loginData;
    /**
     * quiet suppresses the error dialogs but not the log line or the callback.
     */
    private boolean quiet = false;
    private boolean followUp = false;

    private static final String LOG_TAG = "com.obrolio.services.address.AsyncSsoLogin";

    public AsyncSsoLogin(LoginType loginType, GenericCallback listener, int position) {
        this.listener = listener;
        this.position = position;
        this.loginType = loginType;
    }

    public AsyncSsoLogin(LoginType loginType, GenericCallback listener, int position, boolean quiet, boolean followUp){
        this(loginType, listener, position);
        this.quiet = quiet;
        this.followUp = followUp;
    }

    @Override
    protected SsoUser doInBackground(LoginData... loginData) {
        switch(loginType){
            case USERPASS:
                // Only the first LoginData is used; it is kept so deliverLogin can check the local
                // store.
                this.loginData = loginData[0];
                return UserAuthService.login(new SsoUser(), loginData[0]);
            case NFC:
                this.loginData = loginData[0];
                return UserAuthService.loginNfc(new SsoUser(), loginData[0]);
        }
        return null;
    }

    protected void onPostExecute(SsoUser result) {
        deliverLogin(result);
    }

    protected void deliverLogin(SsoUser result) {
        if(result == null && !quiet){
            Logger2.logGroup(LogGroup.CONNECTION, LOG_TAG, "AsyncSsoLogin: onPostExecute(): | result = null");

            switch(loginType){
                case USERPASS:
                    // A user already stored under this name and password gets no dialog even
                    // though the server gave no result.
                    if(UserStore.findUserByNameAndPassword(loginData.getUsername(), loginData.getPassword()) == null){
                        DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxLoginNoResponseServer"));
                    }
                    break;
                case NFC:
                    // The NFC path shows a coded dialog whose code comes from ErrorCodes for the
                    // same message key.
                    if(UserStore.findUserByNfc(loginData.getNfc()) == null)
                        DialogHelper.showCodedErrorDialog(ErrorCodes.messageCodes.get("@string/$msgBoxLoginNoResponseServer"), ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxLoginNoResponseServer"));
                    break;
            }
        }else if(result == null){
            Logger2.logGroup(LogGroup.CONNECTION, LOG_TAG, "AsyncSsoLogin: onPostExecute(): SSO no result");
        }
        if(followUp && result != null)
            result.setFollowUp(true);
        listener.processFinish(result);
    }

    public enum LoginType{
        USERPASS, NFC

    }
}
