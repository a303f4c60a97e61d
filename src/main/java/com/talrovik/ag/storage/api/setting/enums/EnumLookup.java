package com.talrovik.ag.storage.api.setting.enums;

/**
 * EnumLookup class.
 *
 */
public class EnumLookup {

	/**
	 * Recovers enum constant from string value.
	 *
	 * @param enumClass
	 *            class of enum for which to recover the constant
	 * @param value
	 *            string representation of value
	 * @return corresponding enum constant
	 */
	public static <T extends EnumValue, U extends Class<T>> T fromValue(final U enumClass, final String value) {
		return fromValue(enumClass, value, false, null);
	}

	/**
	 * Recovers enum constant from string value.
	 *
	 * @param enumClass
	 *            {@link Class} of enum for which constant is recovered
	 * @param value
	 *            string representation of value
	 * @param required
	 *            {@link java.lang.Boolean} indicating whether lookup result must not be null
	 * @return corresponding enum constant
	 */
	public static <T extends EnumValue, U extends Class<T>> T fromValue(final U enumClass, final String value,
			final boolean required) {
		return fromValue(enumClass, value, required, null);
	}

	/**
	 * Recovers enum constant from string value.
	 *
	 * @param enumClass
	 *            {@link Class} of class for which constant is recovered
	 * @param value
	 *            string representation of value
	 * @param defaultValue
	 *            value to return as default if valued lookup fails
	 * @return corresponding enum constant
	 */
	public static <T extends EnumValue, U extends Class<T>> T fromValue(final U enumClass, final String value,
			final T defaultValue) {
		return fromValue(enumClass, value, false, defaultValue);
	}

	/**
	 * Recovers enum constant from string value; a missing or unknown value gives the default.
	 *
	 * @param enumClass
	 *            {@link Class} of enum for which constant is recovered
	 * @param value
	 *            string representation of value
	 * @param defaultValue
	 *            value to return if no constant has the given value
	 * @return corresponding enum constant
	 */
	public static <T extends EnumValue, U extends Class<T>> T fromValueOrDefault(final U enumClass, final String value,
			final T defaultValue) {
		for (T item : enumClass.getEnumConstants()) {
			if (item.value().equals(value)) {
				return item;
			}
		}
		return defaultValue;
	}

	/**
	 * Recovers enum constant from string value.
	 *
	 * @param enumClass
	 *            {@link Class} of enum for which constant is to be recovered
	 * @param value
	 *            string representation of value
	 * @param required
	 *            {@link java.lang.Boolean} indicating whether lookup result must not be null
	 * @param defaultValue
	 *            value to return if valued lookup fails
	 * @return corresponding enum constant
	 */
	public static <T extends EnumValue, U extends Class<T>> T fromValue(final U enumClass, final String value,
			final boolean required, final T defaultValue) {
		T result = null;
		// A null value gives null unless required; when required, the default is used, or an
		// exception is thrown if there is none.
		if (value == null) {
			if (required) {
				if (defaultValue == null) {
					throw new IllegalArgumentException(value);
				}
				result = defaultValue;
			}
		} else {
			// Matching uses value() first, so "metric" finds METRIC.
			for (T item : enumClass.getEnumConstants()) {
				if (item.value().equals(value)) {
					result = item;
					break;
				}
			}
			// Falls back to the constant name, e.g. "METRIC". Enum.valueOf throws
			// IllegalArgumentException for unknown names, so for real enums the default below is
			// not reached for those names.
			if (result == null && enumClass.isEnum()) {
				result = (T) Enum.valueOf((Class) enumClass, value);
			}
			// Used only when no match was found; a default wins over the required check.
			if (result == null) {
				if (defaultValue != null) {
					result = defaultValue;
				} else if (required) {
					throw new IllegalArgumentException(value);
				}
			}
		}
		return result;
	}

}
