/*
 * Records a set of allowed Action values and a sorted set of denied entry ids for one table id and
 * app id. Equality and hashing use tableId alone. Instances kept in a hash set or used as map keys
 * therefore count as one per table id, whatever their appId or sets hold.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class EntryAcl extends DbDocument implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private String tableId;
    private String appId;

    /**
     * Defaults to an empty set rather than null, so an instance built with no arguments can be
     * queried and added to at once.
     */
    private EnumSet<Action> actions = EnumSet.noneOf(Action.class);
    /**
     * A TreeSet keeps the ids in natural string order, which also fixes their order in toString.
     */
    private Set<String> deniedEntryIds = new TreeSet<>();

    public EntryAcl() {
    }

    public EntryAcl(final String tableId, final String appId, final EnumSet<Action> actions, final Set<String>
            deniedEntryIds) {
        this.tableId = tableId;
        this.appId = appId;
        // The caller's sets are stored as given, not copied, so later changes to those sets show
        // up in this object.
        this.actions = actions;
        this.deniedEntryIds = deniedEntryIds;
    }

    public EntryAcl(final String tableId, final String appId, final EnumSet<Action> actions) {
        // Supplies a fresh empty TreeSet, so the denied ids start empty and sorted.
        this(tableId, appId, actions, new TreeSet<>());
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(final String tableId) {
        this.tableId = tableId;
    }

    public EnumSet<Action> getActions() {
        return actions;
    }

    public void setActions(final EnumSet<Action> actions) {
        this.actions = actions;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public Set<String> getDeniedEntryIds() {
        return deniedEntryIds;
    }

    public void setDeniedEntryIds(final Set<String> deniedEntryIds) {
        this.deniedEntryIds = deniedEntryIds;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof EntryAcl)) return false;

        final EntryAcl entryAcl = (EntryAcl) o;
        // Two null tableIds count as equal. Any other field, appId included, is ignored.
        return !(tableId != null ? !tableId.equals(entryAcl.tableId) : entryAcl.tableId != null);
    }

    @Override
    public int hashCode() {
        return tableId != null ? tableId.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "EntryAcl{" +
                "tableId='" + tableId + '\'' +
                ", appId='" + appId + '\'' +
                ", actions=" + actions +
                ", deniedEntryIds=" + deniedEntryIds +
                '}';
    }
}
