package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Table entry of a triggered multi-table plugin.
 */
@Root(strict = false)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TriggeredPluginTableType
{

    /**
     * Target table.
     */
    @Attribute(name = "name", required = true)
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
        // Never returns null; an unset table reads as an empty string.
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
        // The getter is named isTableSystem while the attribute and setter use tableIsSystem;
        // Jackson may treat these as two different properties.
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
        return triggerConstraints;
    }

    /**
     * Sets the triggerConstraints.
     */
    public void setTriggerConstraints(List<TriggerConstraintType> triggerConstraints)
    {
        this.triggerConstraints = triggerConstraints;
    }
}
