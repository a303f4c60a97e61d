package com.talrovik.ag.storage.api.setting.enums;

/**
 * EnumValue interface.
 *
 */
public interface EnumValue {
	/**
	 * Get string representation of enum.
	 *
	 * @return enum as string
	 */
	String value();
}
