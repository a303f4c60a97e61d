package com.obrolio.services

import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.obrolio.R
import com.obrolio.entities.SsoUser
import com.obrolio.logging.Logger2
import com.obrolio.storage.StorageManager

/**
 * Shows at most one EULA dialog at a time, built from the user's terms, with accept, decline and
 * cancel handlers that each release the slot when they run.
 */
object EulaDialogManager {
    private val TAG = EulaDialogManager::class.simpleName

    /**
     * Non-null while a dialog is showing; the three handlers reset it to null.
     */
    private var currentDialog: AlertDialog? = null

    fun setCurrentDialog(dialog: AlertDialog?) {
        currentDialog = dialog
    }

    fun clearDialog() {
        this.currentDialog = null
    }

    fun showEulaDialog(user: SsoUser, accepted: String, declined: String) {
        // A second request while a dialog is open is ignored, so dialogs never stack.
        if (currentDialog != null) {
            return
        }
        if (user.obrolioGtc == null) {
            Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "tried showing eula dialog but user gtc was null")
            return
        }
        val gtc = user.obrolioGtc
        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "showing eula dialog")
        // The dialog is built on the context held by StorageManager.
        val context = StorageManager.getInstance().context
        val builder: AlertDialog.Builder = MaterialAlertDialogBuilder(context, R.style.MaterialAlertDialogStyle)
            .setTitle(gtc.title)
            .setMessage(gtc.getFormattedContent())
            .setPositiveButton(accepted, EulaAcceptListener(user))
            .setNegativeButton(declined, EulaDeclineListener(user))
        val alert = builder.create()

        // Runs when the dialog is dismissed by back or outside touch, not by the buttons.
        alert.setOnCancelListener(EulaCancelListener)

        // Stored before show so any request arriving during display is already blocked.
        currentDialog = alert
        alert.show()
    }
}
