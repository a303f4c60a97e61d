/*
 * Defines the purge filter, which adds no fields to the shared base filter and reports only its
 * own subtype name.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import org.simpleframework.xml.Root;

/**
 * Purge filter instance.
 * 
 */
@Root(strict = false)
public class PurgeFilterType extends BaseFilterType {

    /** Filter subtype. */
    public static final String SUB_TYPE = "purgeFilter";

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubType() {
        // The base class maps this same constant to this class for JSON, so the "type" property
        // written here reads back as a purge filter.
        return SUB_TYPE;
    }
}
