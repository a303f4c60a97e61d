/*
 * Binds a filter data source table element whose four attributes are all required, and converts it
 * into a FilterDataSourceTable with the same values plus merged localized names.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.FilterDataSourceTable;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * filter configuration data source table
 */
@Root(strict = false)
public class FilterDataSourceTableType {

    @Attribute
    private String table;

    @Attribute
    private String matchColumn;

    @Attribute
    private String joinMethod;

    @Attribute
    private String joinColumn;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getMatchColumn() {
        return matchColumn;
    }

    public void setMatchColumn(String matchColumn) {
        this.matchColumn = matchColumn;
    }

    public String getJoinMethod() {
        return joinMethod;
    }

    public void setJoinMethod(String joinMethod) {
        this.joinMethod = joinMethod;
    }

    public String getJoinColumn() {
        return joinColumn;
    }

    public void setJoinColumn(String joinColumn) {
        this.joinColumn = joinColumn;
    }

    public FilterDataSourceTable toFilterDataSource(GenerationConfiguration configuration)
    {
        FilterDataSourceTable result = new FilterDataSourceTable();
        result.setTable(this.table);
        // Each value is also used as a key into the configuration's localized texts.
        final Map<String, String> tableNameI18n = configuration.getLocalizedValues(this.table);
        result.setMatchColumn(matchColumn);
        final Map<String, String> matchColumnI18n = configuration.getLocalizedValues(matchColumn);
        result.setJoinColumn(joinColumn);
        final Map<String, String> joinColumnI18n = configuration.getLocalizedValues(joinColumn);
        result.setJoinMethod(joinMethod);
        final Map<String, String> joinMethodI18n = configuration.getLocalizedValues(joinMethod);
        // Merge order is match column, table, join column, join method, and a later map overwrites
        // an earlier one on the same key. So with en in all four maps the join method's text wins,
        // while a key found only in the table map keeps the table's text.
        final HashMap<String, String> nameI18n = new HashMap<String, String>();
        nameI18n.putAll(matchColumnI18n);
        nameI18n.putAll(tableNameI18n);
        nameI18n.putAll(joinColumnI18n);
        nameI18n.putAll(joinMethodI18n);
        result.setNameI18n(nameI18n);
        return result;
    }
}
