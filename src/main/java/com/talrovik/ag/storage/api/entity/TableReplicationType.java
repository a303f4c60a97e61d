/*
 * Enum of table replication modes, each paired with the lowercase string it is written as. value()
 * returns that string, and fromValue maps a string back to a constant through EnumLookup.
 */
package com.talrovik.ag.storage.api.entity;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

/**
 * Replication of a table; the values are those of the XML's TableReplication.
 */
public enum TableReplicationType implements EnumValue {

	NONE("none"), TABLE("table"), ALL("all");

	private final String value;

	TableReplicationType(String value) {
		this.value = value;
	}

	@Override
	public String value() {
		return value;
	}

	public static TableReplicationType fromValue(String value) {
		return EnumLookup.fromValue(TableReplicationType.class, value);
	}

}
