/*
 * XML binding for an export menu element that lists table names, turned into an
 * ExportTableMenuItem carrying the base data-menu settings and the names as an array.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = ExportTableMenuType.SUB_TYPE)
public class ExportTableMenuType extends TableDataMenuType {

    public static final String SUB_TYPE = "exportMenu";

    /**
     * Optional; the constructor's empty list remains when no tables element is present.
     */
    @ElementList(name = "tables", entry = "table", required = false)
    protected List<String> tables;

    public ExportTableMenuType() {
        this.tables = new ArrayList<String>();
    }

    /**
     * Sets the value of the tables property.
     */
    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    /**
     * @see TableMenuType#createTableMenuItem()
     */
    @Override
    protected TableMenuItem createTableMenuItem() {

        ExportTableMenuItem target = new ExportTableMenuItem();

        // set base table data menu data
        super.setTypeOnItem(target);

        // toArray with a presized array yields a separate array, so later changes to the list do
        // not reach the item.
        List<String> list = this.tables;

        // set tables
        target.setTables(list.toArray(new String[list.size()]));

        return target;
    }

    /**
     * tables
     */
    public List<String> getTables() {
        return tables;
    }

    @Override
    public String getSubType() {
        // Same value as the @Root name, so the element name and the sub type agree.
        return SUB_TYPE;
    }
}
