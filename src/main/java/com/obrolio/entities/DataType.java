/*
 * Maps between the type ids of configuration sets and enum constants. getValue gives a constant's
 * id, getDataTypeByValue looks a constant up by its id, and getDatatypeOfWidget reads the id from
 * a view's tag. Lookups scan all constants in declaration order, and no two ids are equal, so at
 * most one constant matches.
 */
package com.obrolio.entities;

import android.content.Context;
import android.view.View;

import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.StringUtils2;

/**
 * Data type of a value, column or variable. Each constant carries the id that configuration sets
 * use for it (the column type ids of ColumnCatalog, or the variable types), for example "dateTime".
 * ValueConverter matches some source types by ordinal, so the order of the constants is fixed:
 * TEXT is 2; NUMBER, DATE, DATETIME, TIME and COUNTER (3, 5, 9, 22, 23) become pointers by their
 * text, EMAIL and PHONENUMBERS (6, 15) by their object; the media types (10 to 14) become rows.
 */
public enum DataType {
    POINTER("pointer"),
    ROWS("rows"),
    TEXT("text"),
    NUMBER("number"),
    STATUS("status"),
    DATE("date"),
    EMAIL("email"),
    /**
     * The id is the upper-case "GPS", unlike the others, and the exact match requires that
     * spelling.
     */
    GPS("GPS"),
    ASSIGNMENT("assignment"),
    DATETIME("dateTime"),
    AUDIO("audio"),
    PICTURES("pictures"),
    VIDEO("video"),
    DOCUMENTS("documents"),
    /**
     * The id is the singular "signature", although the constant's name is plural.
     */
    SIGNATURES("signature"),
    PHONENUMBERS("phoneNumbers"),
    ROWSCOLUMN("rowsColumn"),
    ENUM("enum"),
    WEEKDAY("weekday"),
    FREQUENCY("frequency"),
    IBEACON("iBeacon"),
    /**
     * The id "banking" differs from the constant's name, so a lookup with "bankDetails" returns
     * null.
     */
    BANKDETAILS("banking"),
    TIME("time"),
    COUNTER("counter"),
    LONG("long"),
    INTEGER("integer"),
    DATETIMEDIFF("dateTimeDiff");

    private String value = null;

    private DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the id exactly and case-sensitively, for example "dateTime" and not "DATETIME".
     * Returns null for unknown or null input, so callers must check.
     */
    public static DataType getDataTypeByValue(String value) {
        for (DataType dataType : DataType.values()) {
            // The comparison starts from the constant's id, which is never null, so a null
            // argument matches nothing.
            if (dataType.getValue().equals(value)) {
                return dataType;
            }
        }
        return null;
    }

    /**
     * Reads the type from the widget's "gn:dataType" attribute. When it is missing or unknown, the
     * error message, if one is given, is shown in the context and null is returned.
     */
    public static DataType getDatatypeOfWidget(Context context, View widget, String errorMessage) {
        DataType dataType = getDataTypeByValue(StringUtils2.getMapValue("gn:dataType", widget.getTag()));
        // Without an error message a failed lookup is silent, and only the null return tells the
        // caller.
        if (dataType == null && errorMessage != null) {
            DialogHelper.showErrorDialogInContext(context, errorMessage, false);
        }
        return dataType;
    }
}
