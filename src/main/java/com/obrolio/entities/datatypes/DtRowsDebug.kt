/*
 * Builds a JSON-ready debug view of a DtRows table: each row is stored under its position in
 * debugRows, optionally cut down to the requested columns, and any nested ROWS value is replaced
 * by its own DtRowsDebug with the same options, so nesting is converted level by level.
 */
package com.obrolio.entities.datatypes

import com.fasterxml.jackson.annotation.JsonIgnore
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.DataType
import com.obrolio.storage.GnValue
import com.obrolio.storage.GnValueDebug
import com.obrolio.storage.StorageOptions

class DtRowsDebug() : DtRows() {
    /**
     * Keys are row positions counted from 0; the map is never cleared, so a later enumeration with
     * fewer rows keeps the old higher keys.
     */
    val debugRows: MutableMap<Int, Map<String, GnValueDebug>> = HashMap()

    /**
     * Hides the plain rows from Jackson, so dtToJsonString emits debugRows instead.
     */
    @JsonIgnore
    override fun getRows(): List<Map<String, GnValue>> = super.getRows()

    constructor(rows: DtRows?, storageOptions: StorageOptions?) : this() {
        setRows(rows?.rows as MutableList<MutableMap<String, GnValue>>)
        enumerateRows(rows, storageOptions)
    }

    fun setDebugRows(rows: DtRows, storageOptions: StorageOptions?) {
        enumerateRows(rows, storageOptions)
    }

    fun enumerateRows(rows: DtRows, storageOptions: StorageOptions?) {
        var ix = 0
        for (originalRow in rows.rows) {
            if (storageOptions?.rowColumns != null) {
                // only include the columns that were requested
                val newRow: MutableMap<String, GnValueDebug> = HashMap()
                val es = originalRow.entries
                    .filter { storageOptions.rowColumns!!.contains(it.key) }
                for (listEntry in es) {
                    newRow[listEntry.key] = GnValueDebug(listEntry.value)
                }
                debugRows[ix++] = newRow
                for (column in newRow.entries)
                    if (column.value.datatype === DataType.ROWS) {
                        val dtRows = column.value.value as DtRows
                        column.value.value = DtRowsDebug(dtRows, storageOptions)
                    }
            } else {
                // include all columns
                debugRows[ix++] = originalRow as Map<String, GnValueDebug>
                for (column in originalRow.entries)
                    if (column.value.datatype === DataType.ROWS) {
                        val dtRows = column.value.value as DtRows
                        column.value.value = DtRowsDebug(dtRows, storageOptions)
                    }
            }
        }
    }

    override fun dtToJsonString(): String =
        ObrolioLauncherApplication.objectMapper.writeValueAsString(this)
}
