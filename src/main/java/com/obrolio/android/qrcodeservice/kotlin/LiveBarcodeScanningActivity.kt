package com.obrolio.android.qrcodeservice.kotlin

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.barcode.common.Barcode
import com.obrolio.android.qrcodeservice.kotlin.camera.GraphicOverlay
import com.obrolio.android.qrcodeservice.kotlin.settings.SettingsPreferences

/**
 * Scans one barcode and returns its value as the "resultDisplayValue" extra with RESULT_OK; going
 * back returns RESULT_CANCELED. BarcodeScanService passes the texts and the torch state as extras.
 */
class LiveBarcodeScanningActivity : AppCompatActivity() {
    private var graphicOverlay: GraphicOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        graphicOverlay = GraphicOverlay(this, null)
        setContentView(graphicOverlay)
        intent.getStringExtra("actionBarTitle")?.let { title = it }
        SettingsPreferences.setTorchEnabled(this, intent.getBooleanExtra("torchStatus", false))
        intent.getStringExtra("pointCameraToastText")?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Takes a barcode only once it is large enough inside the reticle (see
     * SettingsPreferences.getBarcodeScale).
     */
    fun onBarcodeDetected(barcode: Barcode) {
        val overlay = graphicOverlay ?: return
        if (SettingsPreferences.getBarcodeScale(overlay, barcode) < 1f) {
            return
        }
        setResult(Activity.RESULT_OK, Intent().putExtra("resultDisplayValue", barcode.rawValue))
        finish()
    }
}
