/*
 * Holds one pair of column names read from XML, from the optional 'current' and 'pointed'
 * elements. PointerColumnType turns each pair into a category/item map for its dependsOnColumns
 * setting.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Class which represents pointer depends on column configurations
 * <p/>
 *
 */
@Root(strict = false)
public class PointerDependsOnColumn {

    /**
     * Read from the element 'current', not from a tag named after the field.
     */
    @Element(name = "current", required = false)
    protected String columnInCurrentTable;

    @Element(name = "pointed", required = false)
    protected String columnInPointedTable;

    public String getColumnInCurrentTable() {
        return columnInCurrentTable;
    }

    public void setColumnInCurrentTable(String columnInCurrentTable) {
        this.columnInCurrentTable = columnInCurrentTable;
    }

    public String getColumnInPointedTable() {
        return columnInPointedTable;
    }

    public void setColumnInPointedTable(String columnInPointedTable) {
        this.columnInPointedTable = columnInPointedTable;
    }

}
