/*
 * Handles boot-time broadcasts. Each broadcast prepares storage; if a boot app is configured, it
 * deploys that app when missing and, on BOOT_COMPLETED, launches a fixed launcher package with the
 * app's name. Once both boot and mounted external storage have been seen, it starts the hourly
 * update alarm, and it always enqueues WatchDogUpgrade. The bootCompleted and mediaMounted flags
 * are static, so they persist across broadcasts in the same process until both are consumed
 * together.
 */
package com.obrolio.receivers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage2.AppFiles;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.services.android.WatchDogUpgrade;
import com.obrolio.storage.ConfigSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;

public class CommandReciever extends BroadcastReceiver {

	private static final String TAG = CommandReciever.class.getName();
	private static final String MEDIA_MOUNTED = "android.intent.action.MEDIA_MOUNTED";
	private static final String BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	private static boolean mediaMounted = false;
	private static boolean bootCompleted = false;
	private static UpdateAppAlarmReceiver updateAppAlarmReceiver;

	@Override
	public void onReceive(Context context, Intent intent1) {
		Logger2.logGroup(LogGroup.OTHER, TAG, "onReceive(): " + intent1.getAction());
		if (intent1 != null && intent1.getAction() != null && intent1.getAction().equals(BOOT_COMPLETED)) {
			bootCompleted = true;
			Logger2.logGroup(LogGroup.OTHER, TAG, "onReceive(): " + "BOOT_COMPLETED");
			if (isSDCardMounted()) {
				mediaMounted = true;
				Logger2.logGroup(LogGroup.OTHER, TAG, "onReceive(): " + "MEDIA_MOUNTED");
			}
		}

		// This runs before the flags below are reset, so during the BOOT_COMPLETED broadcast
		// bootCompleted is still true and the launch step can fire.
		startAppOnBoot(context);
		if (mediaMounted && bootCompleted) {

			// Only execute if both SDCARD mounted and BOOT_COMPLETED
			Logger2.logGroup(LogGroup.OTHER, TAG, "onReceive(): " + "MEDIA_MOUNTED|BOOT_COMPLETED");
			mediaMounted = false;
			bootCompleted = false;

			CommandReciever.startUpdateAlarm(context);

		}

		WatchDogUpgrade.enqueueSelf();
	}

	private void startAppOnBoot(Context context) {
		StorageManager.init(context);
		// The value "$none" means no boot app is configured, so nothing further happens.
		String bootApp = AgPreferences.getString("PREF_KEY_BOOT_APP", "$none");
		if (bootApp.equalsIgnoreCase("$none")) {
			return;
		}
		if (!AppFiles.INSTANCE.getAppFolder(new ObrolioApp(bootApp)).exists()) {
			ConfigSetDeployer.deployById(StorageManager.getInstance().getConfigurationService("system").getConfigurationSetId(bootApp), false, false);
		}

		if (bootCompleted) {
			PackageManager packageManager = context.getPackageManager();
			try {
				Intent intent = packageManager.getLaunchIntentForPackage("com.obrolio.candyVendingMachineMaintenance");
				if (intent == null) {
					// A missing launch intent is turned into NameNotFoundException, so it takes
					// the same print-and-skip path.
					throw new PackageManager.NameNotFoundException();
				}
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.putExtra(Intent.EXTRA_TEXT, AgPreferences.getString("PREF_KEY_BOOT_APP", "$none"));
				intent.putExtra("appName", AgPreferences.getString("PREF_KEY_BOOT_APP", "$none"));
				intent.putExtra("appProcessId", android.os.Process.myPid());
				context.startActivity(intent);

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Polls once a second while storage is not mounted, allowing at most 15 sleeps (about 15
	 * seconds) before returning false. An interrupt also returns false.
	 */
	private boolean isSDCardMounted() {
		String state = Environment.getExternalStorageState();
		int loopCount = 15;
		while (!state.equals(Environment.MEDIA_MOUNTED)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
			state = Environment.getExternalStorageState();
			loopCount--;
			if (loopCount <= 0) {
				return false;
			}
		}
		return true;
	}

	public static void startUpdateAlarm(Context context) {

		// Skips only when the alarm's PendingIntent exists and this process already holds a
		// receiver. After a process restart the static field is null, so the alarm is set again.
		if (isAlarmStarted(context) && updateAppAlarmReceiver != null) {
			return;
		}
		updateAppAlarmReceiver = new UpdateAppAlarmReceiver();
		// 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
		updateAppAlarmReceiver.SetAlarm(60 * 60 * 1000L);
		updateAppAlarmReceiver.executeUpdate();
	}

	private static boolean isAlarmStarted(Context context) {
		boolean alarmUp = false;
		try {
			// FLAG_NO_CREATE returns the existing PendingIntent, or null, without creating one.
			// Any exception counts as the alarm not being started.
			alarmUp = (PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE) != null);
		} catch (Exception e) {
		}
		return alarmUp;
	}

}
