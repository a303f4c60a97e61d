/*
 * Text-entry preference whose row view is labelled with its title for accessibility.
 */
package com.obrolio.layout.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder

class GnEditTextPreference (context: Context, attributeSet: AttributeSet) : EditTextPreference(context, attributeSet) {
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Set after the base binding, so every rebind of the row refreshes the label.
        holder?.itemView?.contentDescription = title
    }
}
