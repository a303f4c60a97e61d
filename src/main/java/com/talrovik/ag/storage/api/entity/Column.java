package com.talrovik.ag.storage.api.entity;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Definition for column in the rest of the modules
 *
 */
@SuppressWarnings("squid:S4165")
public class Column extends DbDocument {

	/**
	 * Defines Column visibility model
	 */
	public enum Visibility implements EnumValue {
		VISIBLE("visible"),
		INVISIBLE("invisible"),
		HIDDEN("hidden");

		private final String value;

		Visibility(final String value) {
			this.value = value;
		}

		@Override
		@JsonValue
		public String value() {
			return value;
		}

		@JsonCreator
		public static Visibility fromValue(final String value) {
			// Unknown or missing values fall back to VISIBLE.
			return EnumLookup.fromValueOrDefault(Visibility.class, value, VISIBLE);
		}
	}

	/**
	 * Defines Column data validation model
	 */
	public enum RequiredValidationModel implements EnumValue {
		/**
		 * JSON values are the strings "true", "client" and "false"; only ALL makes isRequired
		 * true.
		 */
		ALL("true"),
		CLIENT("client"),
		NONE("false");

		private final String value;

		RequiredValidationModel(final String value) {
			this.value = value;
		}

		@Override
		@JsonValue
		public String value() {
			return value;
		}

		@JsonCreator
		public static RequiredValidationModel fromValue(final String value) {
			return EnumLookup.fromValue(RequiredValidationModel.class, value, true);
		}
	}

	private String dataTypeDefinitionId;
	private Map<String, Object> settings;
	private List<Style> customStyles;
	private String name;
	private Map<String, String> nameI18n;
	@Deprecated
	private String id;
	@JsonProperty("required")
	private RequiredValidationModel required;
	private boolean unique;
	private List<String> uniqueKeys;
	private List<ValueSetAction> onSetActions;
	private String field;
	private Visibility visibility = Visibility.VISIBLE;
	@Deprecated
	private boolean hidden;

	/**
	 * Constructor
	 */
	public Column() {
	}

	/**
	 * Construct a new instance with required fields
	 *
	 * @param name                   Column name
	 * @param field                  Column field id (not-changeable)
	 * @param dataTypeDefinitionName not null data type definition used for the case
	 * @param settings               column settings map
	 */
	public Column(final String name, final String field, final String dataTypeDefinitionName, final Map<String, Object> settings) {
		this.dataTypeDefinitionId = dataTypeDefinitionName;
		this.settings = settings;
		this.name = name;
		// id and field start with the same value but can diverge through their setters.
		this.id = this.field = field;
	}

	/**
	 * Gets column data type definition name
	 *
	 * @return data type definition name
	 */
	public String getDataTypeDefinitionId() {
		return dataTypeDefinitionId;
	}

	/**
	 * @param dataTypeDefinitionName not null {@link DataTypeDefinition} name
	 */
	public void setDataTypeDefinitionId(final String dataTypeDefinitionName) {
		this.dataTypeDefinitionId = dataTypeDefinitionName;
	}

	/**
	 * Returns column settings map, differs depending on the column setting type.
	 *
	 * @return column settings map
	 */
	public Map<String, Object> getSettings() {
		return settings;
	}

	/**
	 * Sets setting map
	 *
	 * @param settings column setting map
	 */
	public void setSettings(final Map<String, Object> settings) {
		this.settings = settings;
	}

	/**
	 * Gets column name, given name for the column
	 *
	 * @return column name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets column name
	 *
	 * @param name column name
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Gets column i18n name map
	 *
	 * @return column i18n name map
	 */
	public Map<String, String> getNameI18n() {
		return nameI18n;
	}

	/**
	 * Sets column i18n name map
	 *
	 * @param nameI18n converted column names based on locale string
	 */
	public void setNameI18n(final Map<String, String> nameI18n) {
		this.nameI18n = nameI18n;
	}

	/**
	 * Gets actions
	 *
	 * @return actions
	 */
	public List<ValueSetAction> getOnSetActions() {
		return onSetActions;
	}

	/**
	 * Sets actions
	 *
	 * @param onSetActions actions
	 */
	public void setOnSetActions(final List<ValueSetAction> onSetActions) {
		this.onSetActions = onSetActions;
	}

	/**
	 * Returns column custom styles
	 *
	 * @return a list of styles
	 */
	public List<Style> getCustomStyles() {
		return customStyles;
	}

	/**
	 * Sets column custom styles list
	 *
	 * @param customStyles a customStyles list
	 */
	public void setCustomStyles(final List<Style> customStyles) {
		this.customStyles = customStyles;
	}

	/**
	 * Gets column ID
	 *
	 * @return column id
	 * @deprecated
	 */
	@Deprecated
	public String getId() {
		return id;
	}

	/**
	 * Sets column id
	 *
	 * @param id column id
	 * @deprecated
	 */
	@Deprecated
	public void setId(final String id) {
		this.id = id;
	}

	/**
	 * Gets column field, the table column name.
	 *
	 * @return column field name
	 */
	public String getField() {
		return field;
	}

	/**
	 * Sets column field, the table column name.
	 *
	 * @param field column field name
	 */
	public void setField(final String field) {
		this.field = field;
	}

	/**
	 * Indicates whether input is required for the column
	 *
	 * @return true if field must be filled otherwise false
	 */
	@JsonIgnore
	public boolean isRequired() {
		// CLIENT counts as not required here.
		return RequiredValidationModel.ALL.equals(required);
	}

	/**
	 * Sets column data entry required model to {@link RequiredValidationModel#ALL} in case <code>true</code> is provided and
	 * {@link RequiredValidationModel#NONE} in case <code>false</code> is provided.
	 *
	 * @param required the required to set
	 */
	@JsonIgnore
	public void setRequired(boolean required) {
		if(required) {
			setRequired(RequiredValidationModel.ALL);
		} else {
			setRequired(RequiredValidationModel.NONE);
		}
	}


	public RequiredValidationModel getRequired() {
		// if anything - default
		if(required == null){
			// Reading a null value stores NONE, so getRequired changes the object's state and
			// later equals results.
			required = RequiredValidationModel.NONE;
		}
		return required;
	}

	public void setRequired(RequiredValidationModel required) {
		this.required = required;
	}

	/**
	 * Indicates whether data is unique for the column
	 *
	 * @return true if data in the table must be unique otherwise false
	 */
	public boolean isUnique() {
		return unique;
	}

	/**
	 * Sets column uniqueness
	 *
	 * @param unique data must be unique in the table if true otherwise does not matter
	 */
	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/**
	 * Unique keys by default
	 *
	 * @return unique keys list
	 */
	public List<String> getUniqueKeys() {
		// A fresh empty list is returned when unset, so adding to it does not affect the column.
		return ObjectUtils.defaultIfNull(uniqueKeys, new ArrayList<String>());
	}

	/**
	 * Sets unique keys for a column
	 *
	 * @param uniqueKeys Keys
	 */
	public void setUniqueKeys(List<String> uniqueKeys) {
		this.uniqueKeys = uniqueKeys;
	}

	/**
	 * Gets column visibility, {@link Visibility#VISIBLE} if not set
	 *
	 * @return column visibility model
	 */
	public Visibility getVisibility() {
		return ObjectUtils.defaultIfNull(visibility, Visibility.VISIBLE);
	}


	/**
	 * Sets column visibility, {@link Visibility#VISIBLE} if null is given
	 *
	 * @param visibility column visibility model
	 */
	public void setVisibility(final Visibility visibility) {
		this.visibility = ObjectUtils.defaultIfNull(visibility, Visibility.VISIBLE);
	}

	/**
	 * Indicates whether the column is hidden to the user
	 *
	 * @return true if is hidden otherwise normal visible
	 * @deprecated Use {@link #getVisibility()} instead
	 */
	@Deprecated
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Sets whether the column is hidden to the user
	 *
	 * @param hidden is hidden if true, otherwise does not matter
	 * @deprecated Use {@link #setVisibility(com.talrovik.ag.storage.api.entity.Column.Visibility visibility)} instead
	 */
	@Deprecated
	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * Gets column name by certain locale
	 *
	 * @param localeString given locale string
	 * @return column name on certain locale
	 */
	public String getNameByLocale(final String localeString) {
		String localeName = getName();

		// Falls back to the plain name when the locale is null, missing, or mapped to an empty
		// string.
		if (localeString != null && nameI18n != null && StringUtils.isNotEmpty(nameI18n.get(localeString))) {
			localeName = nameI18n.get(localeString);
		}
		return localeName;
	}

	/**
	 * Indicates whether two instances of the Column are the same (compares data type definition, field, id, name,
	 * required, settings, i18n names and uniqueness)
	 *
	 * @return true if two instances are equal otherwise false
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Compares neither visibility, hidden, styles, actions nor unique keys.
		if (!(o instanceof Column)) {
			return false;
		}

		Column column = (Column) o;

		if (dataTypeDefinitionId != null ? !dataTypeDefinitionId.equals(column.dataTypeDefinitionId)
				: column.dataTypeDefinitionId != null) {
			return false;
		}
		if (field != null ? !field.equals(column.field) : column.field != null) {
			return false;
		}
		if (id != null ? !id.equals(column.id) : column.id != null) {
			return false;
		}
		if (name != null ? !name.equals(column.name) : column.name != null) {
			return false;
		}
		if (required != column.required) {
			return false;
		}
		if (settings != null ? !settings.equals(column.settings) : column.settings != null) {
			return false;
		}
		if (nameI18n != null ? !nameI18n.equals(column.nameI18n) : column.nameI18n != null) {
			return false;
		}

		return unique == column.unique;

	}

	@Override
	public int hashCode() {
		int result = dataTypeDefinitionId != null ? dataTypeDefinitionId.hashCode() : 0;
		result = 31 * result + (settings != null ? settings.hashCode() : 0);
		result = 31 * result + (nameI18n != null ? nameI18n.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (id != null ? id.hashCode() : 0);
		// Uses the enum name's hash so the result does not vary between runs.
		result = 31 * result + (required != null ? required.name().hashCode() : 0);
		result = 31 * result + (field != null ? field.hashCode() : 0);
		result = 31 * result + (unique ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Column{");
		sb.append("dataTypeDefinitionId='").append(dataTypeDefinitionId).append('\'');
		sb.append(", settings=").append(settings);
		sb.append(", name='").append(name).append('\'');
		sb.append(", id='").append(id).append('\'');
		sb.append(", required=").append(required);
		sb.append(", unique=").append(unique);
		sb.append(", field='").append(field).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
