/*
 * Handles the EULA dialog's accept button: it frees the dialog slot, records the user's status as
 * pending and sends a positive confirmation.
 */
package com.obrolio.services

import android.content.DialogInterface
import com.obrolio.entities.SsoUser
import com.obrolio.utils.AgPreferences

internal class EulaAcceptListener(private val user: SsoUser) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // clear the current dialog reference
        EulaDialogManager.setCurrentDialog(null)
        // store status pending
        AgPreferences.putString("xyml" + user.userName, "pending")
        // send eula agreement
        EulaConfirmationSender.sendEulaConfirmation(
            user.userName, user.userId,
            user.ticket, true
        )
    }
}
