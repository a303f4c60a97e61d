package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableReplication;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Replication filter instance.
 * 
 */
@Root(strict = false)
public class ReplicationFilterType extends BaseFilterType {

    /** Filter subtype. */
    public static final String SUB_TYPE = "replicationFilter";

    /** Replication mode from the server. */
    @Element(name = "replicateFromServer", required = false)
    protected TableReplication replicateFromServer;

    /**
     * Gets replication mode from the server.
     * 
     * @return replication mode, {@link TableReplication#ALL} if not set.
     */
    public TableReplication getReplicateFromServer() {
        // When the element is absent, replication defaults to ALL instead of returning null.
        return ObjectUtils.defaultIfNull(replicateFromServer, TableReplication.ALL);
    }

    /**
     * Sets replication mode from the server.
     * 
     * @param replicateFromServer
     *            replication mode.
     */
    public void setReplicateFromServer(TableReplication replicateFromServer) {
        // Setting null restores the ALL default on read.
        this.replicateFromServer = replicateFromServer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSubType() {
        // This constant is the JSON type name registered on the base class and must match it.
        return SUB_TYPE;
    }
}
