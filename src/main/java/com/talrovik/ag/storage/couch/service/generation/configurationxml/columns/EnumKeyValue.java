/*
 * Simple XML binding of one enum entry. key is required, so parsing fails without it, while
 * resourceId may be absent and then stays null. Setters allow both to be changed after parsing.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One enum value: the stored key and the resource id of its localized texts.
 */
@Root(strict = false)
public class EnumKeyValue {

    @Attribute(name = "key", required = true)
    protected String key;

    @Attribute(name = "resourceId", required = false)
    protected String resourceId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

}
