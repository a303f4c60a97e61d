/*
 * Configures a triggered plugin that covers several tables, each given as a table entry inside a
 * required tables element. The async flag comes from AbstractTriggeredPluginType, and the id,
 * class name and arguments come from BasePluginType.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TriggeredMultiPluginType extends AbstractTriggeredPluginType
{
    /**
     * Sub-type name.
     */
    public static final String SUB_TYPE = "triggeredMulti";

    /**
     * Tables of trigger notifications.
     */
    @ElementList(entry = "table", inline = false, empty = false, required = true, name = "tables")
    protected List<TriggeredPluginTableType> triggeredPluginTables = new ArrayList<TriggeredPluginTableType>();

    /**
     * Gets the triggeredPluginTables.
     */
    public List<TriggeredPluginTableType> getTriggeredPluginTables()
    {
        return triggeredPluginTables;
    }

    /**
     * Sets the triggeredPluginTables.
     */
    public void setTriggeredPluginTables(List<TriggeredPluginTableType> triggeredPluginTables)
    {
        // Replaces the list reference without copying it.
        this.triggeredPluginTables = triggeredPluginTables;
    }

    /**
     * "triggeredMulti" is the Jackson type name registered in BasePluginType for this class.
     */
    @Override
    public String getSubType()
    {
        return SUB_TYPE;
    }
}
