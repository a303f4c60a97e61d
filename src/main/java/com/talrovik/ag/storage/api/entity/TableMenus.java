/*
 * Menu container that Table stores under its tableMenus key. It keeps groups in list order, and
 * the list starts empty, not null, unless a caller sets null.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableMenus
{

    private List<TableMenuGroup> tableMenuGroups = new ArrayList<TableMenuGroup>();

    public List<TableMenuGroup> getTableMenuGroups()
    {
        return tableMenuGroups;
    }

    public void setTableMenuGroups(List<TableMenuGroup> tableMenuGroups)
    {
        this.tableMenuGroups = tableMenuGroups;
    }

}
