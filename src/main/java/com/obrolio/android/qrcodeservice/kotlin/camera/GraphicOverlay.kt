/*
 * Maps sizes from the camera image to view pixels by one horizontal factor: setCameraInfo updates
 * the factor from each frame's width, and scale applies it.
 */
package com.obrolio.android.qrcodeservice.kotlin.camera

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * The view drawn over the camera preview; sizes on the camera image are scaled to it.
 */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Stays 1.0 until setCameraInfo runs, so scale returns sizes unchanged before the first frame.
     */
    private var widthScaleFactor = 1.0f

    /** Sizes on the camera image, whose preview is imageWidth wide, are scaled to this view's width. */
    fun setCameraInfo(imageWidth: Int) {
        // For a view 1080 px wide and a preview 1280 px wide the factor is 0.84375, so 100 image
        // pixels become about 84 view pixels.
        widthScaleFactor = width.toFloat() / imageWidth
    }

    /** Converts a size on the camera image to a size on this view. */
    fun scale(imagePixel: Float): Float = imagePixel * widthScaleFactor
}
