/*
 * Simple XML binding of a user synchronization element. The optional active attribute stays null
 * when missing, and unknown content is skipped because strict is false.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * SSO user synchronization of a table; active names the column holding the user's active flag.
 */
@Root(strict = false)
public class UserSynchronizationType {

    @Attribute(name = "active", required = false)
    protected String active;

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

}
