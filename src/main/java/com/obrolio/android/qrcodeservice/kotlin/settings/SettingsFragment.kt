/*
 * Builds the barcode scanner's settings screen from the barcode_scanning_preferences XML resource.
 * AndroidX preferences save the changed values in the default shared preferences.
 */
package com.obrolio.android.qrcodeservice.kotlin.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import com.obrolio.android.qrcodeservice.R

/**
 * The barcode scanner's settings, stored under the keys SettingsPreferences reads.
 */
class SettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.barcode_scanning_preferences, rootKey)
    }
}
