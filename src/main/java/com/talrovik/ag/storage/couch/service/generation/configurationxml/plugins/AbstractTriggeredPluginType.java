package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Attribute;

/**
 * Base of the triggered plugin kinds; it adds only the asynchronous flag, and the Jackson subtype
 * mapping lives on BasePluginType.
 */
public abstract class AbstractTriggeredPluginType extends BasePluginType
{

    /**
     * Support for asynchronous attribute.
     */
    @Attribute(name = "supportsAsync", required = false)
    private boolean supportsAsync = false;

    /**
     * Returns supportsAsync attribute. Default is 'false'.
     */
    public boolean supportsAsync()
    {
        return supportsAsync;
    }

    /**
     * Sets asynchronous attribute.
     */
    public void setSupportsAsync(boolean supportsAsync)
    {
        this.supportsAsync = supportsAsync;
    }
}
