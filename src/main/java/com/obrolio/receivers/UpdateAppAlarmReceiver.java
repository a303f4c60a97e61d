/*
 * Runs a background update of all stored logins whenever a repeating wake-up alarm fires, and
 * redeploys configuration sets when a replication broadcast arrives. onReceive hands each alarm to
 * executeUpdate, which registers this receiver with BroadcastsIntentHandler and then starts a
 * worker thread that logs in every stored LoginData and syncs that user through AppUpdater. The
 * static updateExecuting flag makes a worker do nothing while another is running, and a partial
 * wake lock keeps the CPU awake during the sync. The replication callback turns the filter name
 * into an app id and deploys that app's configuration set.
 */
package com.obrolio.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger2;
import com.obrolio.services.UserAuthService;
import com.obrolio.storage.ConfigSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.AppUpdater;
import com.obrolio.utils.DeviceUtils;

import java.util.ArrayList;

public class UpdateAppAlarmReceiver extends BroadcastReceiver implements
		BroadcastedIntentEventListener {

	private static final String TAG = UpdateAppAlarmReceiver.class.getName();

	StorageManager storageHandler;
	public static AgUserAndroid agUserAndroid;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "onReceive(): "
					+ intent.getAction());
			executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the current time as the first trigger, so the alarm fires right away and then every
	 * interval ms.
	 */
	public void SetAlarm(long interval) {
		SetAlarm(System.currentTimeMillis(), interval);
	}

	/**
	 * The first alarm fires at firstAt, then repeats every interval ms.
	 */
	public void SetAlarm(long firstAt, long interval) {
		AlarmManager am = (AlarmManager) ObrolioLauncherApplication
				.instance.getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ObrolioLauncherApplication.instance
				.getApplicationContext(), UpdateAppAlarmReceiver.class);

		PendingIntent pi = PendingIntent.getBroadcast(
				ObrolioLauncherApplication.instance
						.getApplicationContext(), 0, i,
				PendingIntent.FLAG_IMMUTABLE);

		// RTC_WAKEUP wakes the device at wall-clock time; because the PendingIntent always targets
		// this class with request code 0, a later call replaces the scheduled alarm instead of
		// adding a second one.
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstAt,
				interval, pi);
	}

	public void CancelAlarm(Context context) {
		// Builds the same target class, request code and flags as SetAlarm, so the PendingIntent
		// matches the scheduled one and cancel removes it.
		Intent intent = new Intent(context, UpdateAppAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	/**
	 * Static so that receiver instances created for separate broadcasts share it; it is set when a
	 * worker starts and cleared in that worker's finally block.
	 */
	private static boolean updateExecuting;

	public void executeUpdate() {
		// Registers before the thread starts, so configuration-replication broadcasts reach
		// newBroadcastIntentArrived.
		BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(
				this);

		// Runs the update in the background
		Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
				if (!updateExecuting) {
					boolean updateAborted = false;
					PowerManager.WakeLock wfm = null;
					updateExecuting = true;
					try {
						if (AgPreferences.getBoolean(
								"PREF_KEY_WIFI_ONLY", false)) {
							// Inside the outer check the preference is already true, so this
							// reduces to Wi-Fi not being connected; the alarm is then rescheduled
							// to fire in one hour (3,600,000 ms) and repeat hourly.
							if (!AgPreferences.getBoolean(
									"PREF_KEY_WIFI_ONLY", false)
									|| !DeviceUtils.isWifiConnected()) {
								// Wi-Fi only mode without Wi-Fi: retry in an
								// hour
								updateAborted = true;
								SetAlarm(System.currentTimeMillis() + 3600000L, 3600000L);
							}
						}

						if (!updateAborted) {
							PowerManager pm = (PowerManager) ObrolioLauncherApplication
									.getInstance().getApplicationContext()
									.getSystemService(Context.POWER_SERVICE);
							wfm = pm.newWakeLock(
									PowerManager.PARTIAL_WAKE_LOCK, "");
							// The wake lock is released in the finally block, even after an
							// exception.
							wfm.acquire();

							// Try to update all users
							ArrayList<LoginData> lgList = AppUpdater
									.getLoginDataList();
							// An empty list skips all logins; the wake lock is still released in
							// finally.
							if (lgList.size() > 0) {
								SsoUser user;
								for (LoginData ld : lgList) {
									user = new SsoUser();
									// A null or empty NFC value selects password login; a
									// non-empty one selects NFC login.
									if (ld.getNfc() == null
											|| ld.getNfc().equals("")) {
										user = UserAuthService.login(user, ld);
									} else {
										user = UserAuthService.loginNfc(user,
												ld);
									}
									// Each user is synced right after its own login, one at a
									// time, all under the same wake lock.
									AppUpdater.syncUser(user);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (wfm != null && wfm.isHeld()) {
							wfm.release();
						}
						// Cleared even after an exception, so the next alarm can start a new
						// update.
						updateExecuting = false;
					}
				}
			}
		});
		tr.start();
	}

	@Override
	public void newBroadcastIntentArrived(Intent intent) {
		try {
			if (intent.getAction().equals(
					"com.obrolio.CONFIGURATION_REPLICATED")) {
				// Both extras must be present, though only the filter name is read afterwards.
				if (intent
						.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME") != null
						&& intent
								.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP") != null) {
					// There is update of application
					String filterName = intent
							.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME");
					if (filterName
							.startsWith("configurationSetReplicationFilter/configurationSet")) {
						// The prefix is 50 characters long, so this keeps what follows it:
						// "configurationSetReplicationFilter/configurationSetabc" gives "abc".
						String currentAppId = filterName.substring(50);
						// Update for the app with this id
						Logger2.logGroup(Logger2.LogGroup.OTHER, TAG,
								"Updating " + currentAppId);
						String path = StorageManager.getInstance()
								.getConfigurationService("system")
								.getConfigurationSetId(currentAppId);
						// The first deployById flag is true only when the replicated set belongs
						// to the app currently in use; a null current app id takes the false
						// branch.
						if (ObrolioLauncherApplication.getInstance()
								.getCurrentApp().getAppId() != null
								&& ObrolioLauncherApplication.getInstance()
										.getCurrentApp().getAppId()
										.equals(currentAppId)) {
							ConfigSetDeployer.deployById(path, true, false);
						} else {
							ConfigSetDeployer.deployById(path, false, false);
						}
					} else {
						Logger2.logGroup(Logger2.LogGroup.OTHER, TAG,
								"No active currentAppId, abort update!");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
