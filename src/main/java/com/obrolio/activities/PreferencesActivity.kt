/*
 * Settings screen that hosts a preference fragment in the settings container, opens child
 * preference screens on a back stack, and writes diagnostic exports to documents the user picks.
 * onActivityResult maps request codes 9, 12, 13, 14 and 15 to a database export, a base-folder
 * file list, an attachments zip, a debug-folder zip and a heap dump, each written to the URI in
 * the result intent. startNfcListening starts tag reading, and onResume restarts it while the
 * dialog is showing. New intents are forwarded to the NFC service, and NfcTagListener puts each
 * tag id read into the password-related fields or the data field. Nothing in this class assigns
 * the dialog or the EditText fields.
 */
package com.obrolio.activities

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.obrolio.R
import com.obrolio.android.nfcservice.NfcForegroundService
import com.obrolio.android.nfcservice.NfcTagInfo
import com.obrolio.android.nfcservice.feedback.FeedbackType
import com.obrolio.android.service.base.ServiceResult
import com.obrolio.android.service.base.ServiceResultListener
import com.obrolio.android.service.base.ServiceTarget
import com.obrolio.android.service.base.ServiceTargetConsumer
import com.obrolio.storage2.AppFiles
import com.obrolio.files.ZipStreams
import com.obrolio.logging.Logger2
import com.obrolio.logging.SystemLogger
import com.obrolio.services.KioskService
import com.obrolio.services.NfcService
import com.obrolio.utils.FileUtil
import com.obrolio.utils.StringUtils2
import org.apache.commons.io.IOUtils
import org.zeroturnaround.zip.ZipUtil
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.charset.Charset

class PreferencesActivity : AppCompatActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback, ServiceTargetConsumer {
    /**
     * If this is non-null and showing when the activity resumes, NFC listening is restarted.
     */
    var dialog: AlertDialog? = null
    var nfcService: NfcForegroundService? = null
    var passwordField: EditText? = null
    var confirmField: EditText? = null
    var tagIdField: EditText? = null
    var dataField: EditText? = null
    private var inputMethodManager: InputMethodManager? = null
    /**
     * Holds the unmasked id of the last tag copied into the password fields; the tag field only
     * shows the masked form.
     */
    var nfcTagId = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        // Any exception during setup is printed and swallowed, so a failure leaves a partly built
        // screen instead of a crash.
        try {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_settings)
            Logger2.logGroup(Logger2.LogGroup.ACTIVITY, TAG, "onCreate()")
            // Go fullscreen while kiosk mode is enabled
            if (KioskService.isKioskModeEnabled(this)) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }
            inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            // Lives in the companion object, so it is created once per process and survives
            // activity recreation.
            if (ids == null) {
                ids = HashSet()
            }
            // Replaces whatever the container holds, including a fragment restored after
            // recreation, with a fresh root preference fragment.
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.settings, PreferencesFragment())
                    .commit()

            // Set the toolbar to match background color
            val colorDrawable = ColorDrawable(Color.parseColor("#222222"))
            supportActionBar!!.setBackgroundDrawable(colorDrawable)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        if (dialog != null) {
            if (dialog!!.isShowing) {
                startNfcListening()
            }
        }
    }

    /**
     * NFC intents delivered to the running activity are passed to the service; nothing happens if
     * listening never started.
     */
    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        handleNfcIntent(newIntent)
    }

    fun handleNfcIntent(newIntent: Intent) {
        nfcService?.dispatchIntent(newIntent)
    }

    /**
     * Builds the fragment class the preference names, passes it the preference extras and keeps
     * the caller as its target. It pushes the fragment onto the back stack so Back returns to the
     * caller, and returning true tells the preference framework the navigation is handled.
     */
    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Instantiate the new Fragment
        val args = pref.extras
        val fragment = supportFragmentManager.fragmentFactory
                .instantiate(classLoader, pref.fragment!!)
        fragment.arguments = args
        fragment.setTargetFragment(caller, 0)

        supportFragmentManager.beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit()
        title = pref.title
        return true
    }

    fun startNfcListening() {
        // Each call builds and configures a new service before starting it: it reads every 5
        // seconds, reads only the tag id and not its content, and gives vibration feedback.
        nfcService = NfcForegroundService(this)
        NfcService.applyNfcStrings(nfcService)
        nfcService!!.setReadIntervalSeconds(5)
        nfcService!!.setReading(true)
        nfcService!!.setReadContent(false)
        nfcService!!.setFeedbackType(FeedbackType.VIBRATE)
        nfcService!!.addResultListener(NfcTagListener())
        nfcService!!.start()
    }

    override fun onBackPressed() {
        // Back first pops child settings screens one at a time, and leaves the activity only when
        // none remain.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle missing parameters
        if (data == null) return

        // Extract the required fields
        val uriData = data.dataString
        when (requestCode) {
            // Database export runs only on RESULT_OK; the temporary export file is deleted in
            // finally even when copying fails.
            9 -> {
                Logger2.logOther(TAG, "Log dump uri result")

                if (resultCode == RESULT_OK) {
                    if (uriData != null) {
                        // Get our file first...
                        val exportedFile = FileUtil.exportDatabase()

                        // Write export file to the output stream
                        try {
                            val os = contentResolver.openOutputStream(Uri.parse(uriData))
                            // Both streams are closed by use, the input first, then the output.
                            os.use { FileInputStream(exportedFile).use { input -> IOUtils.copy(input, os) } }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            // Delete tmp file
                            exportedFile.delete()
                        }
                    }
                }
            }
            // Writes the text listing that buildFileList returns for the base folder, encoded as
            // UTF-8.
            12 -> if (uriData != null) {
                contentResolver.openOutputStream(Uri.parse(uriData)).use { os ->
                    IOUtils.write(
                            ZipStreams.buildFileList(AppFiles.getBaseFolder(), 1),
                            os,
                            Charset.forName("UTF-8"))
                }
            }
            13 -> if (uriData != null) {
                // A null from zipDirectory skips the copy, so nothing is written to the document.
                val attZip = ZipStreams.zipDirectory(AppFiles.attachmentsFolder)
                if (attZip != null) FileInputStream(attZip).use { input -> contentResolver.openOutputStream(Uri.parse(uriData)).use { os -> IOUtils.copy(input, os) } }
            }
            14 -> if (uriData != null) {
                // Packs the debug folder straight into the output stream, with no temporary zip
                // file.
                ZipUtil.pack(
                        AppFiles.getDebugFolder(),
                        contentResolver.openOutputStream(Uri.parse(uriData)))
            }
            15 -> if (uriData != null) {
                Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "Executing heapdump promo code...")
                // A null dump result skips the copy.
                val hprof = SystemLogger.dumpHeap()
                if (hprof != null) FileInputStream(hprof).use { input -> contentResolver.openOutputStream(Uri.parse(uriData)).use { os -> IOUtils.copy(input, os) } }
            }
        }
    }

    /**
     * Empty implementation, so attaching a target has no effect.
     */
    override fun attachTo(listener: ServiceTarget) {}
    /**
     * Receives tag reads from the service configured in startNfcListening.
     */
    inner class NfcTagListener : ServiceResultListener {
        override fun onServiceResult(event: ServiceResult) {
            val nfcTag = event.value as NfcTagInfo
            // Reads with an empty tag id are ignored.
            if (nfcTag.tagId != "") {
                // If all three password-related fields are set, the password inputs are cleared of
                // text and errors and the tag id is shown masked. Otherwise the raw id goes into
                // the data field, if there is one.
                if (passwordField != null && confirmField != null && tagIdField != null) {
                    passwordField!!.setText("")
                    confirmField!!.setText("")
                    passwordField!!.error = null
                    confirmField!!.error = null
                    tagIdField!!.setText(StringUtils2.maskString(nfcTag.tagId))
                    nfcTagId = nfcTag.tagId
                } else if (dataField != null) {
                    dataField!!.setText("")
                    dataField!!.setText(nfcTag.tagId)
                }
            }
        }
    }

    companion object {
        private val TAG = PreferencesActivity::class.java.name
        /**
         * Nullable and static; onCreate fills it with an empty set the first time, and nothing in
         * this class adds to it.
         */
        var ids: HashSet<Int>? = null
    }
}
