/*
 * Maps a dateTimeDiff column's XML configuration onto CouchDB settings: the names of a start field
 * and an end field, optional periods to exclude, and unique-inside references. getSettings copies
 * the two field names unchanged and rewrites each exclude period as a plain map of its own start
 * and end fields. The unique-inside list is handed to the inherited addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Configuration model for column type {@code dateTimeDiff}.
 */
@Root(strict = false)
public class DateTimeDiffColumnType extends DefaultColumnType {
    /**
     * The names of the referenced fields, stored unchanged; a null name stays null in the settings
     * map.
     */
    @Element(name = "fieldStart", required = false)
    protected String fieldStart;
    @Element(name = "fieldEnd", required = false)
    protected String fieldEnd;
    /**
     * Read from an exclude element whose entries are period elements.
     */
    @ElementList(name = "exclude", entry = "period", required = false)
    protected List<ExcludePeriod> excludePeriodsList;
    @ElementList(name = "uniqueInsideList", entry = "reference", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Constructor.
     */
    public DateTimeDiffColumnType() {
        super("dateTimeDiff");
    }

    public String getFieldStart() {
        return fieldStart;
    }

    public void setFieldStart(String fieldStart) {
        this.fieldStart = fieldStart;
    }

    public String getFieldEnd() {
        return fieldEnd;
    }

    public void setFieldEnd(String fieldEnd) {
        this.fieldEnd = fieldEnd;
    }

    public List<ExcludePeriod> getExcludePeriodsList() {
        return excludePeriodsList;
    }

    public void setExcludePeriodsList(List<ExcludePeriod> excludePeriodsList) {
        this.excludePeriodsList = excludePeriodsList;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration localizationProvider) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("fieldStart", getFieldStart());
        settings.put("fieldEnd", getFieldEnd());

        // The exclude key is written only for a non-empty list; a null or empty list leaves the
        // key absent rather than storing an empty list.
        if (CollectionUtils.isNotEmpty(excludePeriodsList)) {
            // This local list shadows the field of the same name, so the field is reached through
            // this. It is presized to the number of periods.
            List<Map<String, String>> excludePeriodsList = new ArrayList<>(this.excludePeriodsList.size());
            for (ExcludePeriod period : this.excludePeriodsList) {
                // For example, a period with start "a" and end "b" becomes {fieldStart=a,
                // fieldEnd=b}. The list keeps the order of the configured periods.
                Map<String, String> item = new HashMap<>();
                item.put("fieldStart", period.getFieldStart());
                item.put("fieldEnd", period.getFieldEnd());
                excludePeriodsList.add(item);
            }
            settings.put("exclude", excludePeriodsList);
        }
        addUniqueInside(settings, getUniqueInsideList());

        return settings;
    }
}
