/*
 * A mutable description of one query, filled through its setters and add methods. getHashcode lets
 * a stored query be compared with its declaration. Columns and keys keep the order they were added
 * in, and that order counts for the hash.
 */
package com.obrolio.entities;

import com.talrovik.ag.storage.api.forms.ViewType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One database query declared in a configuration set's queries file: the view's name and type, the
 * columns a document must carry, the keys it is indexed by, and the app, table and emit type.
 */
public class QuerySchema {
    private String viewName;
    private ViewType viewType;
    /**
     * Starts empty and is never null; addColumn appends and allows duplicates.
     */
    private List<String> columns = new ArrayList<>();
    /**
     * Same for the keys, whose order also counts for the hash.
     */
    private List<String> keys = new ArrayList<>();
    private String appId;
    private String tableName;
    /**
     * "id" emits only the document id as the value.
     */
    private String emitType;

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void addColumn(String column) {
        columns.add(column);
    }

    public List<String> getKeys() {
        return keys;
    }

    public void addKey(String key) {
        keys.add(key);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The table as the queries file names it, which carries no company; stored documents' $tableId
     * end with it. Null when the query names no table.
     */
    public String getTableIdWithoutCompany() {
        return tableName;
    }

    public String getEmitType() {
        return emitType;
    }

    public void setEmitType(String emitType) {
        this.emitType = emitType;
    }

    /**
     * Hash of the whole declaration, the same in every run, so a stored hash shows whether the
     * query changed. The view type counts by its name, since an enum's own hash differs per run.
     */
    public int getHashcode() {
        // Objects.hash combines the values in this order, and lists hash their elements in order,
        // so columns ["a","b"] and ["b","a"] give different hashes. This method does not override
        // hashCode, so equals and hashCode still compare object identity.
        return Objects.hash(viewName, viewType != null ? viewType.name() : null, columns, keys, appId, tableName, emitType);
    }
}
