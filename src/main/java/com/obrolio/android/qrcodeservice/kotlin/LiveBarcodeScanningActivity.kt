package com.obrolio.android.qrcodeservice.kotlin

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.obrolio.android.qrcodeservice.kotlin.camera.GraphicOverlay
import com.obrolio.android.qrcodeservice.kotlin.settings.SettingsPreferences

/**
 * Scans one barcode and returns its value as the "resultDisplayValue" extra with RESULT_OK; going
 * back returns RESULT_CANCELED. BarcodeScanService passes the texts and the torch state as extras.
 * The rear camera's preview frames go to the barcode scanner while the activity is resumed.
 */
class LiveBarcodeScanningActivity : AppCompatActivity(), Camera.PreviewCallback {
    private var graphicOverlay: GraphicOverlay? = null
    private var camera: Camera? = null
    /** The preview's target, shown nowhere: the camera runs its preview, and so hands on frames, only with one set. */
    private val previewTexture = SurfaceTexture(0)
    private val barcodeScanner = BarcodeScanning.getClient()
    private var barcodeTaken = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        graphicOverlay = GraphicOverlay(this, null)
        setContentView(graphicOverlay)
        intent.getStringExtra("actionBarTitle")?.let { title = it }
        SettingsPreferences.setTorchEnabled(this, intent.getBooleanExtra("torchStatus", false))
        intent.getStringExtra("pointCameraToastText")?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Opens the rear camera at the preview size chosen in the settings (else the camera's own),
     * with the torch when it is enabled.
     */
    override fun onResume() {
        super.onResume()
        camera = Camera.open()?.apply {
            val parameters = parameters
            SettingsPreferences.getCameraPreviewSizes(this@LiveBarcodeScanningActivity)?.let {
                parameters.setPreviewSize(it.preview.width, it.preview.height)
            }
            if (SettingsPreferences.isTorchEnabled(this@LiveBarcodeScanningActivity)) {
                parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            }
            setParameters(parameters)
            setPreviewTexture(previewTexture)
            setPreviewCallback(this@LiveBarcodeScanningActivity)
            startPreview()
        }
    }

    override fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
        super.onPause()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        graphicOverlay?.setCameraInfo(size.width)
        barcodeScanner.process(InputImage.fromByteArray(data, size.width, size.height, 0, InputImage.IMAGE_FORMAT_NV21))
            .addOnSuccessListener { barcodes -> barcodes.firstOrNull()?.let { onBarcodeDetected(it) } }
    }

    /**
     * Takes a barcode only once it is large enough inside the reticle (see
     * SettingsPreferences.getBarcodeScale). With the delayed result set, it is returned two
     * seconds later.
     */
    fun onBarcodeDetected(barcode: Barcode) {
        val overlay = graphicOverlay ?: return
        if (barcodeTaken || SettingsPreferences.getBarcodeScale(overlay, barcode) < 1f) {
            return
        }
        barcodeTaken = true
        val result = Runnable {
            setResult(Activity.RESULT_OK, Intent().putExtra("resultDisplayValue", barcode.rawValue))
            finish()
        }
        if (SettingsPreferences.isDelayLoadingBarcodeResult(this)) {
            overlay.postDelayed(result, 2000)
        } else {
            result.run()
        }
    }
}
