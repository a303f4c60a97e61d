/*
 * Describes one field of a data type: its name, its FieldType and, depending on the kind, a flat
 * option list, a two-level option map or a unit presentation map. The static create methods pair
 * each select-like or unit type with its matching setter, so the field kind and its extra data are
 * set together. Fields are mandatory unless built with the three-argument constructor, or with
 * createSelectWithFlag, passing false.
 */
package com.talrovik.ag.storage.api.definition;

import com.talrovik.ag.storage.api.definition.type.AnyType;
import com.talrovik.ag.storage.api.definition.type.BooleanType;
import com.talrovik.ag.storage.api.definition.type.EncryptedTextType;
import com.talrovik.ag.storage.api.definition.type.LongType;
import com.talrovik.ag.storage.api.definition.type.NumberType;
import com.talrovik.ag.storage.api.definition.type.TextType;
import com.talrovik.ag.storage.api.definition.type.ValueType;

import java.util.List;
import java.util.Map;

public class DataField {

    private String name;
    private FieldType type;
    private List<String> options;
    private Map<String, List<String>> twoLevelOptions;
    private Map<String, Object> unitPresentation;
    private boolean mandatory;

    /**
     * Defaults mandatory to true; every create method except createSelectWithFlag goes through
     * here.
     */
    public DataField(FieldType type, String name) {
        this(type, name, true);
    }

    public DataField(FieldType type, String name, boolean mandatory) {
        this.name = name;
        this.type = type;
        this.mandatory = mandatory;
    }

    public String getName() {
        return name;
    }

    public void setOptions(List<String> options) {
        // Stores the caller's list itself, so later changes to that list show through getOptions.
        this.options = options;
    }

    public void setTwoLevelOptions(Map<String, List<String>> twoLevelOptions) {
        this.twoLevelOptions = twoLevelOptions;
    }

    public static DataField createSelect(String name, List<String> options) {
        DataField dataField = new DataField(FieldType.SELECT, name);
        dataField.setOptions(options);
        return dataField;
    }

    public static DataField createTwoLevelSelect(String name, Map<String, List<String>> twoLevelOptions) {
        DataField dataField = new DataField(FieldType.TWO_LEVEL_SELECT, name);
        dataField.setTwoLevelOptions(twoLevelOptions);
        return dataField;
    }

    public static DataField createSelectWithFlag(String name, boolean mandatory, List<String> options) {
        DataField dataField = new DataField(FieldType.SELECT, name, mandatory);
        dataField.setOptions(options);
        return dataField;
    }

    public FieldType getType() {
        return type;
    }

    public void setUnitPresentation(Map<String, Object> unitPresentation) {
        this.unitPresentation = unitPresentation;
    }

    public static DataField createMultipleSelect(String name, List<String> options) {
        DataField dataField = new DataField(FieldType.MULTIPLE_SELECT, name);
        dataField.setOptions(options);
        return dataField;
    }

    public static DataField createUnitPresentation(String name, Map<String, Object> unitPresentation) {
        DataField dataField = new DataField(FieldType.UNIT_PRESENTATION, name);
        dataField.setUnitPresentation(unitPresentation);
        return dataField;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public List<String> getOptions() {
        return options;
    }

    @Override
    public String toString() {
        // The mandatory flag is left out of this text, so two fields that differ only in it print
        // alike.
        return "Field{" + "name='" + name + '\'' + ", type=" + type + ", options=" + options + ", twoLevelOptions=" + twoLevelOptions
                + ", unitPresentation=" + unitPresentation + '}';
    }

    /**
     * Each constant binds a ValueType for its values: INTEGER and the date and time kinds use
     * LongType, DECIMAL uses NumberType, PASSWORD uses EncryptedTextType, TEXT uses TextType,
     * BOOLEAN uses BooleanType, and the select, file, map and other open kinds use AnyType.
     */
    public enum FieldType {
        INTEGER(new LongType()),
        DECIMAL(new NumberType()),
        BOOLEAN(new BooleanType()),
        SELECT(new AnyType()),
        TEXT(new TextType()),
        DATE(new LongType()),
        TIME(new LongType()),
        TIMESTAMP(new LongType()),
        MULTIPLE_SELECT(new AnyType()),
        FILE(new AnyType()),
        PASSWORD(new EncryptedTextType()),
        TWO_LEVEL_SELECT(new AnyType()),
        UNIT_PRESENTATION(new AnyType()),
        ANY(new AnyType()),
        MAP(new AnyType());

        /**
         * Every constant builds its own instance, so DATE, TIME and TIMESTAMP hold three separate
         * LongType objects.
         */
        private ValueType renderer;

        private FieldType(ValueType renderer) {
            this.renderer = renderer;
        }
    }

}
