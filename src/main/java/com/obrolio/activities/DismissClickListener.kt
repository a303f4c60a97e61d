/*
 * Dialog click handler that cancels the dialog whichever button was pressed.
 */
package com.obrolio.activities

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
