/*
 * Holds the column permissions for one table: each column name maps to the set of column actions
 * allowed on it. Equality and hash depend on tableId alone, so in a hash set two ACLs for the same
 * table are duplicates whatever their app id or actions.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents Column specific access control list
 */
public class ColumnAcl extends DbDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tableId;
	private String appId;
	/**
	 * AgUser treats a column with no entry here as fully accessible.
	 */
	private Map<String, EnumSet<ColumnAction>> actions = new HashMap<>();

	public ColumnAcl() {
	}

	/**
	 * The given map is stored as is, and null replaces the default empty map.
	 */
	public ColumnAcl(final String tableId, final String appId, Map<String, EnumSet<ColumnAction>> actions) {
		this.tableId = tableId;
		this.appId = appId;
		this.actions = actions;
	}

	public String getTableId() {
		return tableId;
	}

	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, EnumSet<ColumnAction>> getActions() {
		return actions;
	}

	public void setActions(Map<String, EnumSet<ColumnAction>> actions) {
		this.actions = actions;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		ColumnAcl acl = (ColumnAcl) o;

		// Only tableId is compared; appId and actions are ignored.
		return !(tableId != null ? !tableId.equals(acl.tableId) : acl.tableId != null);

	}

	@Override
	public int hashCode() {
		return tableId != null ? tableId.hashCode() : 0;
	}

	@Override
	public String toString() {
		final StringBuffer sb = new StringBuffer("ColumnAcl{");
		sb.append("tableId='").append(tableId).append('\'');
		sb.append(", appId='").append(appId).append('\'');
		sb.append(", actions=").append(actions);
		sb.append('}');
		return sb.toString();
	}
}
