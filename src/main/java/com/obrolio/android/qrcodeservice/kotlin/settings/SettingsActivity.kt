/*
 * Hosts the settings screen: onCreate inflates the layout and places a new SettingsFragment in the
 * settings container, and the action-bar up arrow is handled the same way as the back button.
 */
package com.obrolio.android.qrcodeservice.kotlin.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obrolio.android.qrcodeservice.R

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_container, SettingsFragment())
            .commit()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
