/*
 * Simple XML binding of a map popup column element with its required column attribute.
 * toMapPopupColumn converts it into the entity form.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.MapPopupColumn;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A column shown in the map popup of a table.
 */
@Root(strict = false)
public class MapPopupColumnType {

    @Attribute(name = "column", required = true)
    protected String column;

    /**
     * Converts current instance to map popup column.
     */
    public MapPopupColumn toMapPopupColumn(GenerationConfiguration configuration) {
        // Returns a new MapPopupColumn on each call, carrying the same column name.
        MapPopupColumn res = new MapPopupColumn();
        res.setColumn(column);
        return res;
    }
}
