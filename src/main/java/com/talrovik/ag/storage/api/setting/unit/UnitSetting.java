package com.talrovik.ag.storage.api.setting.unit;

import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.setting.GeneralSettingGroup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

/**
 * UnitSetting class.
 *
 */
@SuppressWarnings("unused")
public class UnitSetting extends GeneralSettingGroup {

	/**
	 * Unit system.
	 *
	 */
	public enum UnitSystem implements EnumValue {
		/**
		 * value() gives the lowercase string form, which EnumLookup.fromValue maps back to the
		 * constant.
		 */
		NONE("none"), IMPERIAL("imperial"), ISO4217("iso4217"), METRIC("metric");

		private final String value;

		UnitSystem(String value) {
			this.value = value;
		}

		@Override
		public String value() {
			return value;
		}
	}

	/**
	 * Symbol position.
	 *
	 */
	public enum SymbolPosition implements EnumValue {
		/**
		 * The string forms are what EnumLookup.fromValue matches against.
		 */
		LEADING("leading"), TRAILING("trailing");

		private final String value;

		SymbolPosition(String value) {
			this.value = value;
		}

		@Override
		public String value() {
			return value;
		}
	}

	/**
	 * Unit category.
	 *
	 */
	public enum UnitCategory implements EnumValue {
		/**
		 * Each category pairs with its lowercase string, used for lookup by value.
		 */
		GENERAL("general"), CURRENCY("currency"), WEIGHT("weight"), VOLUME("volume"), LENGTH("length");

		private final String value;

		UnitCategory(String value) {
			this.value = value;
		}

		@Override
		public String value() {
			return value;
		}
	}

	/**
	 * Main constructor.
	 *
	 * @param id
	 *            setting id
	 * @param array
	 *            whether setting is array of rows
	 * @param fields
	 *            setting fields
	 */
	public UnitSetting(final String id, final boolean array, final DataField... fields) {
		// The third flag is always false for unit settings.
		super(id, array, false, fields);
	}

	/**
	 * Id getter.
	 *
	 * @return returns the id
	 */
	@Override
	public String getId() {
		// The id is always "units", whatever id was given.
		return "units";
	}
}
