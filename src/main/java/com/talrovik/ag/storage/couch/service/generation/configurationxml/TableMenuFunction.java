/*
 * Lists the table menu functions, each with its string form returned by value(), and maps a string
 * back to a constant through EnumLookup.fromValue; for example the string "pluginFunction" is the
 * value of PLUGIN_FUNCTION.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

public enum TableMenuFunction implements EnumValue {
	
	IMPORT("import"), EXPORT("export"),PLUGIN_FUNCTION("pluginFunction");
	
	private final String value;
	
	TableMenuFunction(String value) {
		this.value = value;
	}

	@Override
	public String value() {
		return value;
	}

	public static TableMenuFunction fromValue(String value) {
        return EnumLookup.fromValue(TableMenuFunction.class, value, true);
	}
	
}
