/*
 * Reads a string option map into settings: "showRows" as a boolean and "showRowColumns" as a
 * comma-split list. Other keys are ignored, and a null map keeps the defaults.
 */
package com.obrolio.storage

class StorageOptions(
    options: Map<String, String>?
) {
    var showRows = false
        private set
    var rowColumns: MutableList<String>? = null
        private set

    init {
        if (options != null) {
            options.entries.forEach { (key, value) ->
                when (key) {
                    "showRows" -> showRows = value.toBoolean()
                    "showRowColumns" -> rowColumns = ArrayList(value.split(","))
                }
            }
        }
    }
}
