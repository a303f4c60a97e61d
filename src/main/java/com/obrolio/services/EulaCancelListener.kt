/*
 * Handles the EULA dialog being dismissed without a choice by paging back to the first page and
 * then freeing the dialog slot.
 */
package com.obrolio.services

import android.content.DialogInterface
import com.obrolio.activities.LayoutActivity
import com.obrolio.storage.StorageManager

internal object EulaCancelListener : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // go back as much as possible
        while ((StorageManager.getInstance().context as LayoutActivity).viewPager.currentItem > 0) {
            (StorageManager.getInstance().context as LayoutActivity).previousPage()
        }
        // clear the current dialog reference
        EulaDialogManager.setCurrentDialog(null)
    }
}
