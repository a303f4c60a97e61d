/*
 * Holds the list of MapPopupColumn entries for a map popup.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MapPopup {

    private List<MapPopupColumn> columns;

    /**
     * Starts with an empty list, so getColumns returns non-null until setColumns(null). A null
     * list is then left out of the JSON.
     */
    public MapPopup() {
        columns = new ArrayList<>();
    }

    public List<MapPopupColumn> getColumns() {
        return columns;
    }

    public void setColumns(List<MapPopupColumn> columns) {
        this.columns = columns;
    }
    
}
