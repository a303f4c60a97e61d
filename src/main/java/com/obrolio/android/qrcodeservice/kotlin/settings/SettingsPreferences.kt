/*
 * Reads and writes scanner settings in the app's default shared preferences, looking up each key
 * through a string resource id. The boolean and int readers fall back to fixed defaults when a key
 * is absent. getReticleRect turns the stored reticle percentages into overlay pixels, and
 * getBarcodeScale then uses that rectangle to rate how large a detected barcode is relative to the
 * reticle.
 */
package com.obrolio.android.qrcodeservice.kotlin.settings

import android.content.Context
import android.graphics.RectF
import android.preference.PreferenceManager
import com.obrolio.android.qrcodeservice.R
import com.obrolio.android.qrcodeservice.kotlin.camera.CameraSizePair
import com.obrolio.android.qrcodeservice.kotlin.camera.GraphicOverlay
import com.google.android.gms.common.images.Size
import com.google.mlkit.vision.barcode.common.Barcode

object SettingsPreferences {
    /**
     * Sets a string preference with the specific key.
     */
    fun putStringPreference(context: Context, prefKeyId: Int, value: String?) {
        // apply() updates the in-memory preferences at once and writes to disk in the background;
        // a null value removes the key.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString(context.getString(prefKeyId), value)
            .apply()
    }

    /**
     * Returns the requested preview size of the rear camera.
     */
    fun getCameraPreviewSizes(context: Context): CameraSizePair? {
        // Rear camera
        try {
            val previewSizePrefKey = context.getString(R.string.pref_key_rear_camera_preview_size)
            val pictureSizePrefKey = context.getString(R.string.pref_key_rear_camera_picture_size)
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Both sizes must be present and must parse. Any exception from the lookup or the
            // parse skips the pair, so the method returns null rather than a half-filled pair.
            val previewSizeValue = sharedPreferences.getString(previewSizePrefKey, null)
            val previewSize = Size.parseSize(previewSizeValue)
            val pictureSizeValue = sharedPreferences.getString(pictureSizePrefKey, null)
            val pictureSize = Size.parseSize(pictureSizeValue)
            return CameraSizePair(previewSize, pictureSize)
        } catch (e: Exception) {
            // Missing or malformed size preference
        }
        return null
    }

    fun setTorchEnabled(context: Context, enable: Boolean) {
        putBooleanPreference(context, R.string.pref_torch_enabled, enable)
    }

    fun isTorchEnabled(context: Context): Boolean {
       // The torch is off when the key has never been written.
       return getBooleanPreference(context, R.string.pref_torch_enabled, false)
    }

    /**
     * Gets the flag for whether barcode result will be demonstrated after the live scanning ends.
     */
    fun isDelayLoadingBarcodeResult(context: Context): Boolean {
        return getBooleanPreference(
            context,
            R.string.pref_key_delay_loading_barcode_result,
            false
        )
    }

    fun putBooleanPreference(context: Context, prefKeyId: Int, value: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putBoolean(context.getString(prefKeyId), value)
            .apply()
    }

    private fun getBooleanPreference(context: Context, prefKeyId: Int, defaultValue: Boolean): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(prefKeyId), defaultValue)
    }

    private fun getIntPreference(context: Context, prefKeyId: Int, defaultValue: Int): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        return sharedPreferences.getInt(context.getString(prefKeyId), defaultValue)
    }

    fun getBarcodeScale(overlay: GraphicOverlay, barcode: Barcode): Float {
        val context = overlay.context
        // With the size check off, every barcode counts as full size (1). Otherwise the limit is
        // the stored percentage of the reticle width, default 50. An 800 px reticle gives a 400 px
        // limit: a scaled box width of 200 yields 0.5, and 600 yields 1.5, which is capped to 1. A
        // missing bounding box counts as width 0.
        return if (!getBooleanPreference(context, R.string.pref_key_enable_barcode_size_check, false)) {
            1f
        } else {
            val reticleRect = getReticleRect(overlay)
            val lengthLimit = reticleRect.width() * getIntPreference(context, R.string.pref_key_minimum_barcode_width, 50) / 100
            overlay.scale((barcode.boundingBox?.width() ?: 0).toFloat()) / lengthLimit
        }.coerceAtMost(1f)
    }

    fun getReticleRect(overlay: GraphicOverlay): RectF {
        val context = overlay.context
        val width = overlay.width.toFloat()
        val height = overlay.height.toFloat()
        // The width is multiplied by the percentage here and divided by 100 only inside the RectF,
        // while the height is divided up front. For a 1000x2000 overlay with the defaults 80 and
        // 35, the reticle is 800 by 700, centred, running from (100, 650) to (900, 1350).
        val reticleWidth = getIntPreference(context, R.string.pref_key_barcode_reticle_width, 80) * width
        val reticleHeight = getIntPreference(context, R.string.pref_key_barcode_reticle_height, 35) * height / 100f
        return RectF(
            width / 2 - reticleWidth / 100f / 2,
            height / 2 - reticleHeight / 2,
            width / 2 + reticleWidth / 100f / 2,
            height / 2 + reticleHeight / 2
        )
    }

}
