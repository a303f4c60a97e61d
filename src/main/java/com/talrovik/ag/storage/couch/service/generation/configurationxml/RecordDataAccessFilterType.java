/*
 * Binds a record filter that matches on a column against a nested filterDataSourceTable element,
 * and converts it to a RecordDataAccessFilter. Besides copying the attributes, toFilter asks the
 * GenerationConfiguration for localized values of the action, predicate and match column and
 * merges them into one name map; the nested table element converts itself with the same
 * configuration.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.filter.RecordDataAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RecordDataAccessFilterType extends RecordAccessFilterType {

    @Attribute(name = "matchColumn", required = true)
    private String matchColumn;

    /**
     * Required child element; no setter is declared for it in this class.
     */
    @Element(name = "filterDataSourceTable", required = true)
    private FilterDataSourceTableType filterDataSourceTableType;

    public String getMatchColumn() {
        return matchColumn;
    }

    public void setMatchColumn(String strategy) {
        this.matchColumn = strategy;
    }

    /**
     * The three localized maps are merged into a fresh HashMap in the order action, predicate,
     * match column, so a key present in more than one map keeps the later value: if the action map
     * has k→"a" and the match column map has k→"m", the filter's name map holds k→"m".
     */
    public RecordDataAccessFilter toFilter(GenerationConfiguration configuration) {
        RecordDataAccessFilter filter = new RecordDataAccessFilter();
        filter.setMainUserRecordsFiltered(this.mainUserRecordsFiltered);
        filter.setAction(this.action);
        Map<String, String> labelI18nAction = configuration.getLocalizedValues(this.action);
        filter.setPredicate(this.predicate);
        Map<String, String> labelI18nPredicate = configuration.getLocalizedValues(this.predicate);
        filter.setMatchColumn(matchColumn);
        Map<String, String> labelI18nMatchColumn = configuration.getLocalizedValues(matchColumn);
        filter.setFilterDataSourceTable(filterDataSourceTableType.toFilterDataSource(configuration));
        Map<String, String> labelI18n = new HashMap<>();
        labelI18n.putAll(labelI18nAction);
        labelI18n.putAll(labelI18nPredicate);
        labelI18n.putAll(labelI18nMatchColumn);
        filter.setNameI18n(labelI18n);
        return filter;
    }

    public FilterDataSourceTableType getFilterDataSourceTableType() {
        return filterDataSourceTableType;
    }
}
