/*
 * Reads a resources root element in the configuration namespace into ResourceString items, one for
 * each inline string child.
 */
package com.talrovik.ag.storage.couch.service.generation.resources;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * Resources.
 */
@Root(name = "resources", strict = false)
@Namespace(reference = "http://www.schema-host.example/schema/configuration")
public class ResourceList
{
    /**
     * List of strings.
     */
    @ElementList(entry = "string", inline = true, empty = false, required = false)
    protected List<ResourceString> strings;

    /**
     * Returns null when no string element is present, because the field has no initializer.
     */
    public List<ResourceString> getStrings()
    {
        return strings;
    }
}
