/*
 * Enumerates the platforms a role can target, each paired with the string returned by value();
 * fromValue turns such a string back into a constant through the shared EnumLookup helper.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

public enum RolePlatform implements EnumValue {
	
	LAUNCHER("launcher"), ALL("all");
	
	private final String value;
	
	RolePlatform(String value) {
		this.value = value;
	}

	@Override
	public String value() {
		return value;
	}

	public static RolePlatform fromValue(String value) {
        return EnumLookup.fromValue(RolePlatform.class, value, true);
	}
	
}
