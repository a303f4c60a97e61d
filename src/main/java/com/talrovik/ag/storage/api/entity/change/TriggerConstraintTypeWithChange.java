/*
 * Extends a trigger constraint with a pair of untyped values that describe one change, a left
 * value and a right value. Jackson reads and writes them as changeLeftValue and changeRightValue
 * and skips unknown JSON keys.
 */
package com.talrovik.ag.storage.api.entity.change;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggerConstraintType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Class represents processed trigger constraint change.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TriggerConstraintTypeWithChange extends TriggerConstraintType {
    @JsonProperty("changeLeftValue")
    private Object changeLeftValue;

    @JsonProperty("changeRightValue")
    private Object changeRightValue;

    /**
     * Set change left and right values
     *
     * @param changeLeftValue  changeLeftValue
     * @param changeRightValue changeRightValue
     */
    @JsonIgnore
    public void setChange(Object changeLeftValue, Object changeRightValue) {
        // Both values are replaced together because there is no setter for one side alone. The
        // method is ignored by Jackson, which fills the values through the annotated fields
        // instead.
        this.changeLeftValue = changeLeftValue;
        this.changeRightValue = changeRightValue;
    }

    public Object getChangeLeftValue() {
        return changeLeftValue;
    }

    public Object getChangeRightValue() {
        return changeRightValue;
    }
}
