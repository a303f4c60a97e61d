/*
 * Runs the sign-in as a chain of async tasks that all report back to this object. signIn picks a
 * password reset, a name-and-password login or a card login. processFinish(T) receives the login
 * answer, null when there is no answer, and finally the AG user. processFinish(T, String) receives
 * the update and reset results by id. The hosting context held by StorageManager must be a
 * LayoutActivity.
 */
package com.obrolio.widgets;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger2;
import com.obrolio.services.EulaDialogManager;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.services.address.AsyncSsoLogin;
import com.obrolio.services.address.AsyncSsoPasswordReset;
import com.obrolio.services.address.AsyncSsoPasswordUpdate;
import com.obrolio.services.address.AsyncUserFetch;
import com.obrolio.services.async.GenericCallback;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.BackupManager;
import com.obrolio.storage.database2.UserRecord;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.DialogHelper;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

/**
 * The sign-in of the login screen (gn:act_toLayoutLogin): logs the credentials in at the server
 * and, on its answer, sets the session, stores the user, asks for the terms still to accept,
 * fetches the AG user and then shows the layout the action names. Without an answer a user who
 * signed in here before signs in from the stored record. A name without password or card asks for
 * a password reset; a new password is set after the sign-in. Also holds the user who is logged in
 * (null until a login succeeds) and the action name that leads to the login layout.
 */
public class GnLogin implements GenericCallback {

	public static final String ACTION_TO_LAYOUT_LOGIN = "gn:act_toLayoutLogin";

	/**
	 * Static and shared by all callers; nothing in this class assigns it.
	 */
	public static AgUserAndroid loggedInUser = null;

	private static final String logTag = GnLogin.class.getName();

	private final String layout;
	private final LoginData loginData;
	private final String newPassword;
	/**
	 * Kept from signedIn so the password-update result can rebuild the session with the same SSO
	 * user.
	 */
	private SsoUser ssoUser;

	public GnLogin(String layout, LoginData loginData, String newPassword) {
		this.layout = layout;
		this.loginData = loginData;
		this.newPassword = newPassword;
	}

	public void signIn() {
		// Both fields empty means a name only, which asks for a reset instead of a login; both
		// fields must be non-null because isEmpty is called on them.
		if (loginData.getNfc().isEmpty() && loginData.getPassword().isEmpty()) {
			new AsyncSsoPasswordReset(this, 1).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
		} else {
			// A card value wins: any non-empty nfc selects the NFC login, even when a password is
			// given too.
			new AsyncSsoLogin(loginData.getNfc().isEmpty() ? AsyncSsoLogin.LoginType.USERPASS : AsyncSsoLogin.LoginType.NFC, this, 1)
					.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
		}
	}

	private static LayoutActivity activity() {
		// Casts the stored context on every call; a context that is not a LayoutActivity throws
		// ClassCastException.
		return (LayoutActivity) StorageManager.getInstance().getContext();
	}

	@Override
	public <T> void processFinish(T output) {
		if (output instanceof SsoUser) {
			SsoUser ssoUser = (SsoUser) output;
			// Code "0" counts as success; any other code shows the server's error description and
			// ends the chain.
			if ("0".equals(ssoUser.getCode())) {
				signedIn(ssoUser);
			} else {
				DialogHelper.showErrorDialog(ssoUser.getErrorDescription());
			}
		} else if (output == null) {
			// no answer (AsyncSsoLogin has shown the error when no stored user matches)
			UserRecord stored = loginData.getNfc().isEmpty() ? UserStore.findUserByNameAndPassword(loginData.getUsername(), loginData.getPassword())
					: UserStore.findUserByNfc(loginData.getNfc());
			// A stored record must also carry its user data; with no match, or no user data,
			// nothing more happens here.
			if (stored != null && stored.getUser() != null) {
				Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "offline sign-in of " + stored.getUserName());
				activity().user = stored;
				activity().setAgUser(stored.getUser());
				open();
			}
		} else if (output instanceof AgUserAndroid && ((AgUserAndroid) output).getUserId() != null) {
			// AgUserService.fetchAgUser has set the AG user on the activity and stored it
			open();
		}
	}

	/**
	 * Shows the layout; now that the user is known, a saved screen state is offered for restoring
	 * (as on resume).
	 */
	private void open() {
		activity().openLayout(layout);
		// A restore is offered only while no backup choice has been made (backupAllowed is still
		// null) and the activity has saved stack entries.
		if (BackupManager.backupAllowed == null && BackupManager.hasStackEntries(activity())) {
			DialogHelper.showRestorationDialog();
		}
	}

	private void signedIn(SsoUser ssoUser) {
		// Kept for the password-update result, which arrives later.
		this.ssoUser = ssoUser;
		LayoutActivity.loginSession = new LayoutActivity.LoginSession(loginData, ssoUser);
		String userId = String.valueOf(ssoUser.getUserId());
		String json = null;
		try {
			// If serialisation fails, json stays null and the stack trace is printed; the user is
			// stored anyway.
			json = ObrolioLauncherApplication.objectMapper.writeValueAsString(ssoUser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Updates or inserts by SSO user id, so signing in again refreshes the record instead of
		// adding a second one.
		if (UserStore.findUserById(userId) != null) {
			UserStore.updateUser(userId, ssoUser.getUserName(), loginData.getPassword(), loginData.getNfc(), json, null);
		} else {
			UserStore.addUser(userId, ssoUser.getUserName(), loginData.getPassword(), loginData.getNfc(), json, null);
		}
		// Read back from the store so that the activity holds the record as it was saved.
		activity().user = UserStore.findUserById(userId);
		// The terms dialog shows when the answer carries terms and the preference keyed by the
		// fixed prefix plus the user name is not "confirmed".
		if (ssoUser.getObrolioGtc() != null && !"confirmed".equals(AgPreferences.getString("xyml" + ssoUser.getUserName(), null))) {
			EulaDialogManager.INSTANCE.showEulaDialog(ssoUser, activity().getString(android.R.string.ok), activity().getString(android.R.string.cancel));
		}
		// An empty newPassword skips the update, and newPassword must be non-null. The update is
		// started before the user fetch below.
		if (!newPassword.isEmpty()) {
			SsoUser update = new SsoUser();
			update.setTicket(ssoUser.getTicket());
			update.setNewPassword(newPassword);
			new AsyncSsoPasswordUpdate(activity(), this, 1).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), update);
		}
		// Sends the login ticket; the query adds the app version code and the device serial
		// number.
		new AsyncUserFetch(this, 1, ssoUser.getTicket()).executeOnExecutor(ObrolioLauncherApplication.getExecutor(),
				UrlBuilder.create("api/ag/user?launcherVersion=" + DeviceUtils.getAppVersionCode() + "&deviceSerialNumber=" + SerialNumberManager.getSerialNumber()).build());
	}

	/**
	 * The reset and update results; the tasks show a refusal themselves. An updated password is
	 * the one the session and the stored user sign in with from now on.
	 */
	@Override
	public <T> void processFinish(T output, String id) {
		// Only a successful answer with id CALLBACK_UPDATE_SSO_PW changes any state; other ids,
		// such as the reset result, are only logged. The output is cast to SsoUser, so every
		// non-null result that reaches here must be one.
		if ("CALLBACK_UPDATE_SSO_PW".equals(id) && output != null && "0".equals(((SsoUser) output).getCode())) {
			LoginData updated = new LoginData(loginData.getUsername(), newPassword, loginData.getNfc());
			LayoutActivity.loginSession = new LayoutActivity.LoginSession(updated, ssoUser);
			UserStore.updateUser(String.valueOf(((SsoUser) output).getUserId()), null, newPassword, null, null, null);
			// activity().user was set in signedIn before this update was started.
			activity().user.setAccessToken(newPassword);
		}
		// Logs the answer code, or "no answer" when the output is null.
		Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, id + ": " + (output == null ? "no answer" : ((SsoUser) output).getCode()));
	}
}
