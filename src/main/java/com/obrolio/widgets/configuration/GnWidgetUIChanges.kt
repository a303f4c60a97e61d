/*
 * Declares two no-argument calls, enableWidget and disableWidget, for implementers to provide.
 */
package com.obrolio.widgets.configuration

interface GnWidgetUIChanges {
    fun enableWidget()
    fun disableWidget()
}
