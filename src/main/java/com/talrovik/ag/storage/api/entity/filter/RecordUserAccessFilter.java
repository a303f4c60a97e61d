package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Defines rules for filtering records based on user access.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecordUserAccessFilter extends RecordAccessFilter {
    /**
     * Kept as a string; the Discriminator enum lists the expected values but nothing here enforces
     * them.
     */
    private String discriminator;

    /**
     * Sets the discriminator.
     *
     * @param discriminator the discriminator.
     */
    public void setDiscriminator(String discriminator) {
        this.discriminator = discriminator;
    }

    /**
     * Gets the discriminator.
     *
     * @return the discriminator.
     */
    public String getDiscriminator() {
        return discriminator;
    }

    /**
     * Represents the discriminates.
     */
    public enum Discriminator {
        mainUser, subUser, recordCreator, lastRecordEditor
    }

    /**
     * Represents the supported predicates.
     */
    public enum Predicate {
        /**
         * These constants list the predicate strings for user filters, apart from the ones in
         * RecordDataAccessFilter.
         */
        userIs, userIsNot
    }
}
