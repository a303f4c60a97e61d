/*
 * Maps an assignment column definition read from XML into the settings map for the generated
 * column. Simple XML fills nullable fields from optional elements and ignores unknown ones (strict
 * = false). The getters turn absent values into defaults: APPLICATION for the table type, true for
 * filterOnParentSelection, and false for the other flags. getSettings then reads everything
 * through those getters, so the defaults reach the map.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Assignment column. 
 */
@Root(strict = false)
public class AssignmentColumnType extends DefaultColumnType {
    
    @Element(name = "table", required = false)
    protected String table;
    
    /**
     * Null when the element is absent; getTableType then falls back to APPLICATION.
     */
    @Element(name = "tableType", required = false)
    protected RefTableType tableType;

    @Element(name = "column", required = false)
    protected String column;
    
    /**
     * Kept as a Boolean so that "absent" can be told apart from an explicit false; the getter
     * reads absent as true.
     */
    @Element(name = "filterOnParentSelection", required = false)
    protected Boolean filterOnParentSelection;
    
    /**
     * Null when absent, which isFixValue reads as false.
     */
    @Element(name = "fixValue", required = false)
    protected Boolean fixValue;
 
    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;
    
    /**
     * Null when absent, which isNotEditable reads as false.
     */
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    
    /** Default constructor. */
    public AssignmentColumnType() {
        super("assignment");
    }
    
    /**
     * @return the table
     */
    public String getTable() {
        return table;
    }

    /**
     * @param table the table to set
     */
    public void setTable(String table) {
        this.table = table;
    }

    /**
     * @return the tableType
     */
    public RefTableType getTableType() {
        // firstNonNull returns the stored type when it is set and APPLICATION when the field is
        // null, so callers never get null.
        return ObjectUtils.firstNonNull(tableType, RefTableType.APPLICATION);
    }

    /**
     * @param tableType the tableType to set
     */
    public void setTableType(RefTableType tableType) {
        this.tableType = tableType;
    }

    /**
     * @return the column
     */
    public String getColumn() {
        return column;
    }

    /**
     * @param column the column to set
     */
    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * @return the filterOnParentSelection
     */
    public boolean isFilterOnParentSelection() {
        // Only an explicit FALSE yields false; both null and TRUE yield true, so the filter is on
        // by default.
        return !Boolean.FALSE.equals(filterOnParentSelection);
    }

    /**
     * @param filterOnParentSelection the filterOnParentSelection to set
     */
    public void setFilterOnParentSelection(boolean filterOnParentSelection) {
        // The primitive argument is autoboxed, so after any call the field is non-null and the
        // default no longer applies.
        this.filterOnParentSelection = filterOnParentSelection;
    }

    /**
     * @return the fixValue
     */
    public boolean isFixValue() {
        // BooleanUtils.toBoolean maps null to false.
        return BooleanUtils.toBoolean(fixValue);
    }

    /**
     * @param fixValue the fixValue to set
     */
    public void setFixValue(boolean fixValue) {
        this.fixValue = fixValue;
    }

    /**
     * @return the horizontalAlignment
     */
    public HorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    /**
     * @param horizontalAlignment the horizontalAlignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * @return the notEditable
     */
    public boolean isNotEditable() {
        return BooleanUtils.toBoolean(notEditable);
    }

    /**
     * @param notEditable the notEditable to set
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        // The "type" setting is the constant "other", separate from the "assignment" type string
        // passed to the constructor.
        settings.put("type", "other");
        // The raw table name is formatted as a reference according to the resolved table type,
        // which defaults to APPLICATION when none was configured.
        settings.put("tableId", getTableType().formatTableToReference(getTable()));
        // The column name is stored under "nameColumnField" and may be null when the element was
        // absent.
        settings.put("nameColumnField", getColumn());
        settings.put("filterOnParentSelection", isFilterOnParentSelection());
        settings.put("fixValue", isFixValue());
        // Unlike every other key here, horizontalAlignment is left out of the map entirely when
        // unset, rather than stored as null.
        if(getHorizontalAlignment() != null) {
            settings.put("horizontalAlignment", getHorizontalAlignment().value());
        }
        settings.put("notEditable", isNotEditable());
        return settings;
    }

}
