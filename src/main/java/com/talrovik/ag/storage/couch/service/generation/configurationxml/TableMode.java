/*
 * Enumerates the two table modes, small and big data, each paired with the string returned by
 * value(), with fromValue converting a string back through the shared EnumLookup helper.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

public enum TableMode implements EnumValue {

	SMALL_DATA("smallData"), BIG_DATA("bigData");

	private final String value;

	TableMode(String value) {
		this.value = value;
	}

	@Override
	public String value() {
		return value;
	}

	public static TableMode fromValue(String value) {
        return EnumLookup.fromValue(TableMode.class, value, true);
	}

}
