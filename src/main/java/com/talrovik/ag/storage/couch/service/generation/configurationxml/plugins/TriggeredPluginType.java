package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Single-table triggered plugin; the table attribute is optional here.
 */
@Root(strict = false)
public class TriggeredPluginType extends AbstractTriggeredPluginType
{
    /**
     * Sub-type name.
     */
    public static final String SUB_TYPE = "triggered";

    /**
     * Target table.
     */
    @Attribute(name = "table", required = false)
    protected String table;

    /**
     * Whether the target table is a system one.
     */
    @Attribute(name = "tableIsSystem", required = false)
    private boolean tableIsSystem = false;

    /**
     * Trigger constraints.
     */
    @ElementList(entry = "triggerConstraint", inline = false, empty = false, required = false, name = "triggerConstraints")
    protected List<TriggerConstraintType> triggerConstraints = new ArrayList<TriggerConstraintType>();

    /**
     * Gets the table.
     */
    public String getTable()
    {
        // Never returns null; a missing table attribute reads as an empty string.
        return StringUtils.defaultString(table);
    }

    /**
     * Sets the table.
     */
    public void setTable(String table)
    {
        this.table = table;
    }

    /**
     * Returns {@code true} if target table is a system one.
     */
    public boolean isTableSystem()
    {
        // Defaults to false when the attribute is absent.
        return tableIsSystem;
    }

    /**
     * Sets a value of the tableIsSystem attribute.
     */
    public void setTableIsSystem(boolean tableIsSystem)
    {
        this.tableIsSystem = tableIsSystem;
    }

    /**
     * Gets the triggerConstraints.
     */
    public List<TriggerConstraintType> getTriggerConstraints()
    {
        // Starts as an empty list; with empty = false an empty list is omitted when written.
        return triggerConstraints;
    }

    /**
     * Sets the triggerConstraints.
     */
    public void setTriggerConstraints(List<TriggerConstraintType> triggerConstraints)
    {
        this.triggerConstraints = triggerConstraints;
    }

    @Override
    public String getSubType()
    {
        // Must equal the name registered for this class in BasePluginType's JsonSubTypes.
        return SUB_TYPE;
    }
}
