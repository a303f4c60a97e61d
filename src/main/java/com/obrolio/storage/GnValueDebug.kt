/*
 * Wraps a GnValue so that Jackson leaves out its bookkeeping properties. Every overridden accessor
 * only delegates to the superclass and carries @JsonIgnore. The pointer flag, containing row, XML
 * settings, table, datatype and column stay readable in code but drop out of the JSON.
 */
package com.obrolio.storage

import com.fasterxml.jackson.annotation.JsonIgnore
import com.obrolio.entities.DataType

/**
 * Built from an existing GnValue, which is handed to the superclass constructor; this class adds
 * no state of its own.
 */
class GnValueDebug(gnValue: GnValue) : GnValue(gnValue) {
    @JsonIgnore
    override fun isGetPointerValue(): Boolean {
        return super.isGetPointerValue()
    }

    @JsonIgnore
    override fun setIsGetPointerValue(isGetPointerValue: Boolean) {
        super.setIsGetPointerValue(isGetPointerValue)
    }

    @JsonIgnore
    override fun getContainingRow_Id(): String {
        return super.getContainingRow_Id()
    }

    @JsonIgnore
    override fun setContainingRow_Id(containingRow_Id: String?) {
        super.setContainingRow_Id(containingRow_Id)
    }

    @JsonIgnore
    override fun getXmlSettings(): MutableMap<String, String> {
        return super.getXmlSettings()
    }

    @JsonIgnore
    override fun setXmlSettings(xmlSettings: MutableMap<String, String>?) {
        super.setXmlSettings(xmlSettings)
    }

    @JsonIgnore
    override fun getTable_Id(): String {
        return super.getTable_Id()
    }

    @JsonIgnore
    override fun setTable_Id(table_Id: String?) {
        super.setTable_Id(table_Id)
    }

    @JsonIgnore
    override fun getDatatype(): DataType {
        return super.getDatatype()
    }

    @JsonIgnore
    override fun setDatatype(datatype: DataType?) {
        super.setDatatype(datatype)
    }

    @JsonIgnore
    override fun getColumn_Id(): String {
        return super.getColumn_Id()
    }

    @JsonIgnore
    override fun setColumn_Id(column_Id: String?) {
        super.setColumn_Id(column_Id)
    }

}
