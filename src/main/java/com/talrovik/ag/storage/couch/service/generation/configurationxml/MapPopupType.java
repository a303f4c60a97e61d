/*
 * Binds a map popup element holding an optional list of popup columns, and converts it into a
 * MapPopup by converting each column in order.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.MapPopup;
import com.talrovik.ag.storage.api.entity.MapPopupColumn;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Map popup type.
 *
 */
@Root(strict = false)
public class MapPopupType {

    /**
     * Reference to map columns(popup).
     */
    @ElementList(inline = false, name = "mapPopupColumns", empty = false, required = false, entry = "popupColumn", type = MapPopupColumnType.class)
    private ArrayList<MapPopupColumnType> columns;

    /**
     * Starts empty, so an absent mapPopupColumns element yields a popup with no columns rather
     * than a null list.
     */
    public MapPopupType() {
        this.columns = new ArrayList<MapPopupColumnType>();
    }

    /**
     * Converts current instance to map popup.
     *
     * @param configuration Generation configuration.
     * @return Map popup instance.
     */
    public MapPopup toMapPopup(GenerationConfiguration configuration) {
        MapPopup res = new MapPopup();

        // Columns are appended to the list the new MapPopup exposes, keeping XML order.
        for (MapPopupColumnType columnType : this.columns) {
            MapPopupColumn column = columnType.toMapPopupColumn(configuration);
            res.getColumns().add(column);
        }

        return res;
    }
}
