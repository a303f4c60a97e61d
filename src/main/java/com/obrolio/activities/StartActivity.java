/*
 * Runs the start-up chain each time the launcher entry is opened: storage and logging set-up,
 * one-time data migrations and the offline e-mail service come first, and then the app to open is
 * chosen. The chosen app and the default app are deployed from the assets if needed. The chosen
 * app is then made current on the application object, and control passes to LayoutActivity.
 */
package com.obrolio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.SystemLogger;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.services.EmailService;
import com.obrolio.storage.ConfigSetDeployer;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.LegacyUserMigration;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.CacheUtils;
import com.obrolio.utils.crypto.EncryptionMigration;

/**
 * The launcher. Opens the app whose key comes with com.obrolio.OBROLIO_LAUNCH_ACTION in
 * EXTRA_TEXT, or the default app, on a LayoutActivity; a config set not deployed yet is deployed
 * from the assets first.
 */
public class StartActivity extends Activity {

	private final static String logTag = StartActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StorageManager.init(this);
		Logger2.loadGroups(this);
		SystemLogger.loadMaxFileSize(this);
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "onCreate()");
		// The migrations run before any app is made current or opened, so every later step sees
		// the data after migration.
		EncryptionMigration.INSTANCE.migrate();
		LegacyUserMigration.migrate();
		CacheUtils.initClasses();
		// sends the e-mails queued offline (Action2.sendEmail, bug reports), every 10 minutes
		startService(new Intent(this, EmailService.class));

		String appId = "$defaultApp";
		// Any other start, or the launch action without EXTRA_TEXT, opens $defaultApp.
		if ("com.obrolio.OBROLIO_LAUNCH_ACTION".equals(getIntent().getAction()) && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
			appId = getIntent().getStringExtra(Intent.EXTRA_TEXT);
		}
		ObrolioApp app = new ObrolioApp(appId);
		// a config set counts as deployed once its settings/common.xml is there (see ConfigSetDeployer.isZipNewer);
		// the default app comes with any app: its strings are the launcher's own texts that every app falls back to
		for (String id : new String[] {"$defaultApp", appId}) {
			// When appId is $defaultApp itself, the same folder is checked twice.
			if (!AppFiles.INSTANCE.getSettingsFolder(new ObrolioApp(id)).child("common.xml").exists()) {
				ConfigSetDeployer.deployFromAssets(id, false);
			}
		}
		ObrolioLauncherApplication.getInstance().setCurrentApp(app);
		Logger2.logGroup(LogGroup.ACTIVITY, logTag, "opening app " + appId);

		startActivity(new Intent(this, LayoutActivity.class));
		// Finishing right after starting LayoutActivity keeps this screen out of the back stack,
		// so Back does not return to it.
		finish();
	}
}
