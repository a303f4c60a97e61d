/*
 * Simple XML binding of a plugin argument, with id required and value optional. Both are read-only
 * after parsing, and value stays null when missing.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Plugin argument: identifier and value.
 */
@Root(strict = false)
public class PluginArgument
{
    @Attribute(name = "id", required = true)
    protected String id;

    @Attribute(name = "value", required = false)
    protected String value;

    public String getId()
    {
        return id;
    }

    public String getValue()
    {
        return value;
    }
}
