/*
 * Requires a readable and writable company string from implementing types.
 */
package com.talrovik.ag.storage.api.entity;

public interface Plugin {
    
    String getCompany();

    void setCompany(String company);
}
