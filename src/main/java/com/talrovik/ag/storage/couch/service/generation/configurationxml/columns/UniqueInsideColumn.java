/*
 * Simple XML binding of a table and column pair. Both attributes are required, so an element
 * missing either fails to parse, and both are read-only afterwards.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reference to a column of a table inside which the value must be unique.
 */
@Root(strict = false)
public class UniqueInsideColumn {

    @Attribute(name = "table", required = true)
    protected String table;

    @Attribute(name = "column", required = true)
    protected String column;

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

}
