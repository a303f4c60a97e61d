/*
 * Lists three visibility states, each carrying the lower-case string used for it in the
 * configuration, and fromValue resolves such a string back through EnumLookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

public enum Visibility implements EnumValue {

	VISIBLE("visible"),
	INVISIBLE("invisible"),
	HIDDEN("hidden");
	
	private final String value;
	
	private Visibility(String value){
		this.value = value;
	}
	
	@Override
	public String value() {
		return value;
	}
	
	public static Visibility fromValue(String value) {
		return EnumLookup.fromValue(Visibility.class, value, true);
	}

}
