/*
 * List preference whose row view is labelled with its title for accessibility.
 */
package com.obrolio.layout.preferences

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder

class GnListPreference (context: Context, attributeSet: AttributeSet) : ListPreference(context, attributeSet) {
    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Set after the base binding, so every rebind refreshes the label.
        holder?.itemView?.contentDescription = title
    }
}
