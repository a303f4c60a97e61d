/*
 * Simple XML binding of an element with one optional id attribute, which is null when absent and
 * can be set afterwards.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Application a filter applies to.
 */
@Root(strict = false)
public class ObrolioAppType {

    @Attribute(name = "id", required = false)
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
