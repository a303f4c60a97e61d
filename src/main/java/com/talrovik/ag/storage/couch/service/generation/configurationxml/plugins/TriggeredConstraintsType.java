/*
 * Wraps trigger constraints read from a triggerConstraints element, one triggerConstraint entry
 * each; the list starts empty, so a missing element leaves it empty.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class TriggeredConstraintsType
{
    /**
     * Trigger constraints.
     */
    @ElementList(entry = "triggerConstraint", inline = false, empty = false, required = false, name = "triggerConstraints")
    protected List<TriggerConstraintType> triggerConstraints = new ArrayList<TriggerConstraintType>();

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
        // Stores the given list reference as is, so a null or shared list is kept without a copy.
        this.triggerConstraints = triggerConstraints;
    }
}
