package com.talrovik.ag.storage.couch.service.generation.resources;

import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Resource string item.
 */
@Root(strict = false)
public class ResourceString
{
    /**
     * Text of the resource, read from XML.
     */
    @Text(required = false)
    protected String value;

    /**
     * Identifier of the text resource.
     */
    @Attribute(name = "name", required = false)
    protected String name;

    public String getValue()
    {
        // Blank or whitespace-only text reads as null, and any other text comes back trimmed.
        return StringUtils.trimToNull(value);
    }

    public String getName()
    {
        // A blank or missing name reads as null, so callers must handle entries without an
        // identifier.
        return StringUtils.trimToNull(name);
    }
}
