/*
 * Named group of menu items; TableMenus holds a list of these groups. The item list starts as an
 * empty ArrayList, so a new group gives a usable list, but setTableMenuItems can replace it with
 * null.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines table menu structure.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TableMenuGroup
{

    private List<TableMenuItem> tableMenuItems = new ArrayList<TableMenuItem>();

    private String groupName;

    public List<TableMenuItem> getTableMenuItems()
    {
        return tableMenuItems;
    }

    public void setTableMenuItems(List<TableMenuItem> tableMenuItems)
    {
        this.tableMenuItems = tableMenuItems;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public String getGroupName()
    {
        return groupName;
    }

}
