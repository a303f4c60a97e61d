/*
 * Title-less screen that asks the user to move to another app package, choosing one of two flows
 * from the isAppStoreGoogle intent extra, which defaults to true. onCreate prepares storage, the
 * background and the views, then calls setupGoogleMigration or setupOtaMigration. Each builds a
 * localized title by formatting a default-app string with the target app's name, then wires the
 * button. The Google flow opens package com.obrolio.<appId>; the OTA flow checks permissions,
 * registers a download-complete receiver once and starts an update check, and its callbacks
 * relabel the button on the UI thread. onResume closes the screen once the app named by the appId
 * extra is installed, and onDestroy unregisters the receiver.
 */
package com.obrolio.activities

import android.content.BroadcastReceiver
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.obrolio.R
import com.obrolio.entities.ObrolioApp
import com.obrolio.entities.GnDrawable
import com.obrolio.logging.Logger2
import com.obrolio.resources.ResourceManager
import com.obrolio.storage.StorageManager
import com.obrolio.utils.AppLauncher
import com.obrolio.utils.update.DownloadOtaManager
import com.obrolio.utils.update.UpdateStatesListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import org.apache.commons.lang3.StringEscapeUtils

class MigrateToApkActivity : AppCompatActivity() {
    private var migrateText: MaterialTextView? = null
    private var migrateButton: MaterialButton? = null
    /**
     * Set at most once, by the first OTA button click that passes the permission check; null means
     * no receiver is registered.
     */
    var downloadReceiver: BroadcastReceiver? = null
    private var isAppStoreGoogle = true
    /**
     * Stays null when the extra is absent, in which case the OTA click never starts the update
     * check.
     */
    var appId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because window features cannot be requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (supportActionBar != null) supportActionBar!!.hide()
        setContentView(R.layout.migrate_to_apk)
        // Creates the storage singleton on first use; otherwise rebinds the existing one to this
        // activity as its context.
        if (StorageManager.getInstance() == null) {
            StorageManager.init(this)
        } else {
            StorageManager.getInstance().updateContext(this)
        }
        // When the default app has no such drawable, the window keeps its theme background.
        val obrolioBg: GnDrawable? = ResourceManager.getInstance().loadDrawable(ObrolioApp("\$defaultApp"), "@drawable/background")
        if (obrolioBg != null) window.setBackgroundDrawable(obrolioBg.drawable)
        isAppStoreGoogle = intent.getBooleanExtra("isAppStoreGoogle", true)

        // Get the app id
        val appIdExtra: String? = intent.getStringExtra("appId")
        if (appIdExtra != null) {
            appId = appIdExtra
        }
        migrateText = findViewById(R.id.migrateToApkText)
        migrateButton = findViewById(R.id.migrateToApkButton)
        if (isAppStoreGoogle) setupGoogleMigration() else setupOtaMigration()
    }

    private fun setupGoogleMigration() {
        val title: String
        // Any failure while loading or formatting falls back to an empty title, so the screen
        // still shows.
        title = try {
            String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/\$migrateToApkTitleGoogle"), ResourceManager.getInstance().loadString(ObrolioApp(appId), "@string/appName"))
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
        // Java-style escapes in the resource text are resolved first, and the result is then
        // parsed as HTML in legacy mode (flag 0).
        val unescaped: String = StringEscapeUtils.unescapeJava(title)
        migrateText?.text = HtmlCompat.fromHtml(unescaped, 0)
        migrateButton?.text = ResourceManager.getInstance().getStringForDefaultApp("@string/\$migrateToApkButtonProceed")
        migrateButton?.setOnClickListener(View.OnClickListener {
            // The target package is the fixed prefix plus the app id; a null id yields
            // "com.obrolio.null".
            val bundleID: String = "com.obrolio." + appId
            AppLauncher.openApp(this@MigrateToApkActivity, bundleID)
        })
    }

    private fun setupOtaMigration() {
        val title: String
        title = try {
            String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/\$migrateToApkTitleOta"), ResourceManager.getInstance().loadString(ObrolioApp(appId), "@string/appName"))
        } catch (ex: Exception) {
            ex.printStackTrace()
            ""
        }
        val unescaped: String = StringEscapeUtils.unescapeJava(title)
        migrateText?.text = HtmlCompat.fromHtml(unescaped, 0)
        migrateButton?.text = ResourceManager.getInstance().getStringForDefaultApp("@string/\$migrateToApkButtonStart")
        migrateButton?.setOnClickListener(View.OnClickListener { button ->
            val updateListener: UpdateStatesListener = object : UpdateStatesListener {
                override fun onDownloadStart() {
                    this@MigrateToApkActivity.runOnUiThread {
                        (button as MaterialButton).text = ResourceManager.getInstance().getStringForDefaultApp("@string/\$migrateToApkButtonDownloading")
                    }
                }

                override fun onInstallStart() {
                    this@MigrateToApkActivity.runOnUiThread {
                        (button as MaterialButton).text = ResourceManager.getInstance().getStringForDefaultApp("@string/\$migrateToApkButtonInstalling")
                    }
                }
            }
            // If the permission check fails, the click stops here and the button text stays
            // unchanged.
            if (!DownloadOtaManager.checkPermissions(this@MigrateToApkActivity)) return@OnClickListener
            // Registering only once avoids duplicate receivers across repeated taps; the listener
            // built on the first tap stays attached.
            if (downloadReceiver == null) downloadReceiver = DownloadOtaManager.registerDownloadCompleteReceiver(this@MigrateToApkActivity, updateListener)

            // We initialize the "checking.." button
            if (appId != null) {
                Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "Starting app download check for $appId")
                (button as MaterialButton).text = ResourceManager.getInstance().getStringForDefaultApp("@string/\$migrateToApkButtonChecking")
                DownloadOtaManager.check(this@MigrateToApkActivity)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so returning to this screen after the target app is installed
        // closes it.
        val hasUpperApp: Boolean = AppLauncher.isAppInstalled(this, intent.getStringExtra("appId"))
        if (hasUpperApp) finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only when the OTA flow registered a receiver, because unregistering an
        // unknown receiver throws.
        if (downloadReceiver != null) unregisterReceiver(downloadReceiver)
    }

    companion object {
        private val TAG: String = MigrateToApkActivity::class.java.name
    }
}
