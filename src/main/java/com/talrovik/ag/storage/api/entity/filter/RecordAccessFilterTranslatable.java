package com.talrovik.ag.storage.api.entity.filter;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Record access filter
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class RecordAccessFilterTranslatable {
    /**
     * Map of locale key to display name; null when unset, and then omitted from the JSON by
     * NON_NULL.
     */
    private Map<String, String> nameI18n;

    /**
     * Sets the international names.
     *
     * @param name the international names.
     */
    public void setNameI18n(Map<String, String> name) {
        // The caller's map is stored by reference, so later changes to it show through this
        // filter.
        this.nameI18n = name;
    }

    /**
     * Gets the international names.
     *
     * @return the international names.
     */
    public Map<String, String> getNameI18n() {
        return nameI18n;
    }
}
