/*
 * Immutable value bundling three nullable for-each settings: index, column and target changes.
 */
package com.obrolio.actions

import com.obrolio.widgets.configuration.GnWidgetDataChanges

data class ActionDeserializationOptions(
        val forEachIndex: Int?,
        val forEachColumn: String?,
        val forEachTarget: GnWidgetDataChanges?
)
