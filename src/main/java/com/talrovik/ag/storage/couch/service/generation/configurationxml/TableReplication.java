/*
 * Enumerates the replication scopes none, table and all with their string forms. Unlike the other
 * enums in this package, fromValue passes the ALL constant to EnumLookup rather than a boolean
 * flag.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

public enum TableReplication implements EnumValue {

	NONE("none"), TABLE("table"), ALL("all");

	private final String value;

	TableReplication(String value) {
		this.value = value;
	}

	@Override
	public String value() {
		return value;
	}

	public static TableReplication fromValue(String value) {
        return EnumLookup.fromValue(TableReplication.class, value, ALL);
	}

}
