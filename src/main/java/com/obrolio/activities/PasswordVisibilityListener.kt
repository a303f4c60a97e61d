/*
 * Checkbox listener that toggles a password field and its confirmation field together. When
 * checked, it removes the transformation so both show plain text. When unchecked, it restores the
 * shared masking transformation so both are hidden again.
 */
package com.obrolio.activities

import android.text.method.PasswordTransformationMethod
import android.widget.CompoundButton
import android.widget.EditText

internal class PasswordVisibilityListener(private val passwordField: EditText, private val confirmField: EditText) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            passwordField.transformationMethod = null
            confirmField.transformationMethod = null
        } else {
            passwordField.transformationMethod = PasswordTransformationMethod.getInstance()
            confirmField.transformationMethod = PasswordTransformationMethod.getInstance()
        }
    }
}
