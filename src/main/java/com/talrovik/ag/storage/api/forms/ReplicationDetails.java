package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Part of the android user form sent by the server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReplicationDetails {
}
