/*
 * Dialog click handler whose empty body ignores the click itself.
 */
package com.obrolio.activities

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
}
