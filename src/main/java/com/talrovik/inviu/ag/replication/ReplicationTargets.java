package com.talrovik.inviu.ag.replication;

import java.util.List;
import java.util.Set;

/**
 * @brief Contains list of replication target keys and list of target app ids to replicate.
 * 
 */
public class ReplicationTargets {

    /**
     * Order follows the filters and tables processed, and duplicates are kept.
     */
    private List<String> names;
    /**
     * Holds only apps other than the calling one; stored but not exposed by a getter.
     */
    private Set<String> appIds;

    /**
     * @param names The replication target keys
     * @param appIds The replication target apps
     */
    public ReplicationTargets(List<String> names, Set<String> appIds) {
        this.names = names;
        this.appIds = appIds;
    }

    /**
     * @return the names
     */
    public List<String> getNames() {
        return names;
    }
}
