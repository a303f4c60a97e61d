package com.obrolio.android.qrcodeservice.kotlin.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obrolio.android.qrcodeservice.R

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        supportActionBar?.a(true)
        supportFragmentManager
            .beginTransaction()
            .a(R.id.settings_container, com.google.firebase.c.a.a.a.a_2())
            .b()
    }

    /**
     * Up navigation reuses the back-press handling; returning true reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
