/*
 * A single mutable static field, null until something assigns it; every reader sees the latest
 * assignment.
 */
package com.obrolio.services;

import com.talrovik.ag.storage.api.forms.ReplicationDetails;

/**
 * Holds the replication details (sync server URL and cookies) of the signed-in user, which every
 * replicator uses.
 */
public class ReplicationManager {

    public static ReplicationDetails replicationDetails;
}
