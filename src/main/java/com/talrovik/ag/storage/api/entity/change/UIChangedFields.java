/*
 * Groups the constraint changes recorded for one revision number into a JSON object with
 * revisionNumber and a changes array of TriggerConstraintTypeWithChange.
 */
package com.talrovik.ag.storage.api.entity.change;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Detail of UI component changes
 */
public class UIChangedFields {

    @JsonProperty("revisionNumber")
    private int revisionNumber;

    /**
     * A plain array that the getter and setter hand out and store as the same reference, without
     * copying.
     */
    @JsonProperty("changes")
    private TriggerConstraintTypeWithChange[] changes;

    public int getRevisionNumber() {
        return revisionNumber;
    }

    public void setRevisionNumber(int revisionNumber) {
        this.revisionNumber = revisionNumber;
    }

    public TriggerConstraintTypeWithChange[] getChanges() {
        return changes;
    }

    public void setChanges(TriggerConstraintTypeWithChange[] changes) {
        this.changes = changes;
    }
}
