/*
 * Reads the XML configuration of a pointer column and turns it into a settings map. getSettings
 * builds a nested reference map: its category is a '$'-joined string made by RefTableType, and its
 * item is the configured column. It then adds the flags, the auxiliary column names and the
 * depends-on pairs. Absent flags get defaults in their getters, and empty lists are sent as null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Class which represents pointer column type configuration
 * <p/>
 *
 */
@Root(strict = false)
public class PointerColumnType extends DefaultColumnType {

    @Element(name = "table", required = false)
    protected String table;

    @Element(name = "appId", required = false)
    protected String appId;

    /**
     * Left null when the element is absent; getTableType then reports APPLICATION.
     */
    @Element(name = "tableType", required = false)
    protected RefTableType tableType;

    @Element(name = "column", required = false)
    protected String column;

    /**
     * Unlike the other flags, this one defaults to true: only an explicit false turns it off.
     */
    @Element(name = "filterOnParentSelection", required = false)
    protected Boolean filterOnParentSelection;

    @Element(name = "fixValue", required = false)
    protected Boolean fixValue;

    @ElementList(entry = "column", name = "auxiliaryColumns", required = false)
    protected List<String> auxiliaryColumns;

    @ElementList(entry = "column", name = "dependsOnColumns", required = false)
    protected List<PointerDependsOnColumn> dependsOnColumns;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Both lists start empty so their getters and the emptiness checks in getSettings work on a
     * new object. With no setters, the lists change only through the references the getters
     * return.
     */
    public PointerColumnType() {
        super("pointer");
        auxiliaryColumns = new ArrayList<>();
        dependsOnColumns = new ArrayList<>();
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public RefTableType getTableType() {
        return ObjectUtils.firstNonNull(tableType, RefTableType.APPLICATION);
    }

    public void setTableType(RefTableType tableType) {
        this.tableType = tableType;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public boolean isFilterOnParentSelection() {
        return !Boolean.FALSE.equals(filterOnParentSelection);
    }

    public void setFilterOnParentSelection(boolean filterOnParentSelection) {
        this.filterOnParentSelection = filterOnParentSelection;
    }

    public boolean isFixValue() {
        return Boolean.TRUE.equals(fixValue);
    }

    public void setFixValue(boolean fixValue) {
        this.fixValue = fixValue;
    }

    public List<String> getAuxiliaryColumns() {
        return auxiliaryColumns;
    }

    public List<PointerDependsOnColumn> getDependsOnColumns() {
        return dependsOnColumns;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * Category example: table 'orders' with appId 'a1' and no tableType gives
     * 'application$a1$orders'. With tableType SYSTEM, or with an empty appId, the appId is dropped
     * and 'system$orders' or 'application$orders' results. isNoneEmpty with a single argument is
     * just a non-empty test.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        Map<String, String> reference = new HashMap<String, String>();

        reference.put("category", (getTableType() == RefTableType.APPLICATION && StringUtils.isNoneEmpty(getAppId())) ?
                RefTableType.APPLICATION.formatTableToReference(getTable(), getAppId()) : getTableType()
                .formatTableToReference(getTable()));

        reference.put("item", getColumn());
        settings.put("reference", reference);
        settings.put("filterOnParentSelection", isFilterOnParentSelection());
        settings.put("fixValue", isFixValue());
        // Empty lists become null in the map, so an absent list and an empty list are sent the
        // same way.
        settings.put("auxiliaryColumns", CollectionUtils.isNotEmpty(getAuxiliaryColumns()) ? getAuxiliaryColumns()
                : null);
        settings.put("dependsOnColumns", CollectionUtils.isNotEmpty(getDependsOnColumns()) ?
                getCorrectDbDependencies() : null);
        settings.put("notEditable", isNotEditable());
        return settings;
    }

    /**
     * Turns each depends-on pair into a map with the current table's column under 'category' and
     * the pointed table's column under 'item', keeping list order. Null fields are stored as null
     * values.
     */
    private List<Map<String, String>> getCorrectDbDependencies() {
        List<Map<String, String>> dependsOn = new ArrayList<Map<String, String>>(getDependsOnColumns().size());

        for (PointerDependsOnColumn column : getDependsOnColumns()) {
            Map<String, String> relation = new HashMap<String, String>();
            relation.put("category", column.getColumnInCurrentTable());
            relation.put("item", column.getColumnInPointedTable());
            dependsOn.add(relation);
        }

        return dependsOn;
    }
}
