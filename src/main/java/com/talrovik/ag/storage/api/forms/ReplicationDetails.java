/*
 * Read-only part of a server-sent form holding the sync database address and the replication
 * cookies. Unknown JSON keys are ignored, and both fields stay null when absent.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * Part of the android user form sent by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicationDetails {

    /**
     * URL of the sync server database
     */
    private String url;

    /**
     * Cookies every replication request carries, by name
     */
    private Map<String, String> replicationCookies;

    public String getUrl() {
        return url;
    }

    public Map<String, String> getReplicationCookies() {
        return replicationCookies;
    }
}
