/*
 * Handles the EULA decline button: it records the per-user status as declined, sends a negative
 * confirmation, pages back to the first page and then frees the dialog slot.
 */
package com.obrolio.services

import android.content.DialogInterface
import com.obrolio.activities.LayoutActivity
import com.obrolio.entities.SsoUser
import com.obrolio.storage.StorageManager
import com.obrolio.utils.AgPreferences

internal class EulaDeclineListener(private val user: SsoUser) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // store status declined
        AgPreferences.putString("xyml" + user.userName, "declined")
        // send "eula rejected" information
        EulaConfirmationSender.sendEulaConfirmation(
            user.userName, user.userId,
            user.ticket, false
        )
        // go back as much as possible
        while ((StorageManager.getInstance().context as LayoutActivity).viewPager.currentItem > 0) {
            (StorageManager.getInstance().context as LayoutActivity).previousPage()
        }
        // clear the current dialog reference
        EulaDialogManager.setCurrentDialog(null)
    }
}
