package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Defines rules for filtering records. The filter has a positive (grant) and negative (deny) access.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class RecordAccessFilter extends RecordAccessFilterTranslatable {
    /**
     * Stored as a free string, not as the Action enum, so values other than grant or deny
     * deserialize without error.
     */
    private String action;
    private String predicate;
    /**
     * A primitive boolean, so it defaults to false and is always written even under NON_NULL.
     */
    private boolean mainUserRecordsFiltered;

    /**
     * Sets the action ('grant' or 'deny').
     *
     * @param action the action.
     */
    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Gets the action ('grant' or 'deny').
     *
     * @return the action.
     */
    public String getAction() {
        return action;
    }

    /**
     * Sets the predicate to be checked in the specific child class.
     *
     * @param predicate the predicate.
     */
    public void setPredicate(String predicate) {
        this.predicate = predicate;
    }

    /**
     * Gets the predicate attribute.
     *
     * @return the predicate attribute.
     */
    public String getPredicate() {
        return predicate;
    }

    /**
     * Sets the filter flag if filtering designated for mainUserRecords.
     *
     * @param mainUserRecordsFiltered true if filtered otherwise false.
     */
    public void setMainUserRecordsFiltered(boolean mainUserRecordsFiltered) {
        this.mainUserRecordsFiltered = mainUserRecordsFiltered;
    }

    /**
     * Gets mainUserRecordsFiltered filter flag.
     *
     * @return true for filtered otherwise false.
     */
    public boolean isMainUserRecordsFiltered() {
        return mainUserRecordsFiltered;
    }

    /**
     * Represents the possible actions.
     */
    public enum Action {
        /**
         * The lower-case constant names match the action strings held in the action field, so
         * name() gives the stored text.
         */
        grant, deny
    }
}
