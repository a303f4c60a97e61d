/*
 * Static helpers set or check enabled, clickable and alpha together.
 */
package com.obrolio.widgets.internal

import android.view.View

class ViewUtils {
    companion object {
        fun enableWidget(view: View) {
            view.isEnabled = true
            view.isClickable = true
            view.alpha = 1.0f
        }

        fun disableWidget(view: View) {
            view.isEnabled = false
            view.isClickable = false
            view.alpha = 0.38f
        }

        /**
         * Requires all three, including exact alpha 0.38f, so views disabled other ways report
         * false.
         */
        fun isWidgetDisabled(view: View): Boolean =
            !view.isEnabled && !view.isClickable && view.alpha == 0.38f
    }
}
