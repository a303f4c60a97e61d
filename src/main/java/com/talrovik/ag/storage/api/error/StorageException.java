package com.talrovik.ag.storage.api.error;

import com.talrovik.ag.storage.api.error.message.Describable;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * StorageException class.
 *
 */
@SuppressWarnings("unused")
public class StorageException extends Exception {
	public static final String ERROR_DETAILS_KEY_COLUMN = "column";
	public static final String ERROR_DETAILS_KEY_SETTING = "setting";
	public static final String ERROR_FAILED_SETTING = "failedSetting";
	public static final String ERROR_FAILED_VALUE = "failedValue";

	/**
	 * Error type.
	 *
	 */
	public static enum ErrorType {
		ENTRY_COLUMN_VALUE_MISSED, TABLE_COMPANY_MISSED, TABLE_NAME_MISSED, TABLE_NAME_INVALID, TABLE_COLUMNS_MISSED, 
		COLUMN_NOT_FOUND, ENTRY_COLUMN_VALUE_INVALID, ENTRY_NOT_EDITABLE, EXPRESSION_VALIDATION_FAILED, 
		EXPRESSION_VALIDATION_INVALID_ARGUMENT,	TABLE_COLUMN_SETTING_VALUE_INVALID, TABLE_COLUMN_NAMES_NOT_UNIQUE, 
		TABLE_COLUMN_FIELD_NAMES_NOT_UNIQUE, TABLE_COLUMN_FIELD_NAMES_RESERVED, TABLE_COLUMN_FIELD_INVALID, 
		TABLE_COLUMN_NAME_MISSED, TABLE_COLUMN_NAME_INVALID, TABLE_COLUMN_FIELD_MISSED, TABLE_COLUMN_DATA_TYPE_MISSED,
		TABLE_COLUMN_DATA_TYPE_INVALID,	TABLE_COLUMN_SETTINGS_MISSED, TABLE_COLUMN_SETTING_VALUE_CANNOT_BE_SET, 
		TABLE_COLUMN_SETTING_VALUE_MISSED, TABLE_COLUMN_SETTING_UNKNOWN, TARGET_TABLE_NOT_EXISTS, 
		TARGET_COLUMN_NOT_EXISTS, TARGET_ENTRY_NOT_EXISTS, TABLE_NAME_NOT_UNIQUE, TABLE_FIELD_UNMODIFIED, 
		ENTRIES_BECOME_INVALID, TABLE_HAS_NON_UNIQUE_VALUES, DECREASE_SETTINGS_IN_NON_EMPTY_TABLE, 
		COLUMN_SETTING_UNMODIFIED, INCOMPATIBLE_APPLICATION_VERSION, MISSING_TABLES,
		INVALID_PLUGIN_SETTINGS, INVALID_PROXY_SETTINGS, POINTER_TO_POINTER_INVALID_COL_DEF,
		POINTER_TO_ASSIGNMENT_INVALID_COL_DEF, ASSIGNMENT_TO_POINTER_INVALID_COL_DEF, 
		ASSIGNMENT_TO_ASSIGNMENT_INVALID_COL_DEF
	}

	private final ErrorType type;

	private final Describable exceptionDetails;

	private final Map<String, Object> details;

	/**
	 * StorageException constructor.
	 *
	 * @param type
	 *            the type of exception
	 * @param exceptionDetails
	 *            exceptionDetails
	 * @param details
	 *            map of detail entries
	 */
	public StorageException(final ErrorType type, final Describable exceptionDetails,
			final Map<String, Object> details) {
		// A null cause means getCause() returns null.
		this(null, type, exceptionDetails, details);
	}

	/**
	 * StorageException constructor.
	 *
	 * @param cause
	 *            cause
	 * @param type
	 *            exception type
	 * @param exceptionDetails
	 *            exception details
	 * @param details
	 *            map of detail entries
	 */
	public StorageException(final Throwable cause, final ErrorType type, final Describable exceptionDetails,
			final Map<String, Object> details) {
		// Passing the cause to super keeps it on the stack trace and makes the message the cause's
		// toString.
		super(cause);
		this.type = type;
		this.exceptionDetails = exceptionDetails;
		// The map is stored as given, so later changes by the caller show up in getDetails.
		this.details = details;
	}

	/**
	 * StorageException constructor
	 *
	 * @param type
	 *            the type of the exception
	 * @param exceptionDetails
	 *            the details provided to the exception
	 * @param entries
	 *            {@link org.apache.commons.lang3.tuple.Pair}&lt;Object,Object&gt;
	 */
	public StorageException(final ErrorType type, final Describable exceptionDetails, final Pair... entries) {
		this(null, type, exceptionDetails, entries);
	}

	/**
	 * StorageException constructor
	 *
	 * @param cause
	 *            the cause of exception - {@link Throwable}
	 * @param type
	 *            the exception type - {@link StorageException.ErrorType}
	 * @param exceptionDetails
	 *            the details provided to the exception {@link Describable}
	 * @param entries
	 *            {@link org.apache.commons.lang3.tuple.Pair}&lt;Object,Object&gt;
	 */
	public StorageException(final Throwable cause, final ErrorType type, final Describable exceptionDetails,
			final Pair... entries) {
		// Pairs are turned into a fresh HashMap; a later pair with the same key replaces an
		// earlier one.
		this(cause, type, exceptionDetails, constructDetails(entries));
	}

	/**
	 * StorageException constructor
	 *
	 * @param type
	 *            the exception type - {@link StorageException.ErrorType}
	 * @param exceptionDetails
	 *            the exception details - {@link Describable}
	 * @param key
	 *            the details provided to the exception key
	 * @param value
	 *            the details provided to the exception value
	 */
	public StorageException(final ErrorType type, final Describable exceptionDetails, final String key,
			final Object value) {
		this(null, type, exceptionDetails, key, value);
	}

	/**
	 * StorageException constructor
	 *
	 * @param cause
	 *            the cause of the exception
	 * @param type
	 *            the exception type - {@link StorageException.ErrorType}
	 * @param exceptionDetails
	 *            the exception details - {@link Describable}
	 * @param key
	 *            the details provided to the exception key
	 * @param value
	 *            the details provided to the exception value
	 */
	public StorageException(final Throwable cause, final ErrorType type, final Describable exceptionDetails,
			final String key, final Object value) {
		this(cause, type, exceptionDetails, constructSingleEntryMap(key, value));
	}

	/**
	 * StorageException constructor
	 *
	 * @param type
	 *            the exception type - {@link StorageException.ErrorType}
	 * @param exceptionDetails
	 *            the exception details - {@link Describable}
	 */
	public StorageException(final ErrorType type, final Describable exceptionDetails) {
		this(null, type, exceptionDetails);
	}

	/**
	 * StorageException constructor
	 *
	 * @param cause
	 *            the cause of the exception - {@link Throwable}
	 * @param type
	 *            exception type - {@link StorageException.ErrorType}
	 * @param exceptionDetails
	 *            the exception details - {@link Describable}
	 */
	public StorageException(final Throwable cause, final ErrorType type, final Describable exceptionDetails) {
		// A new empty map means getDetails never returns null here.
		this(cause, type, exceptionDetails, new HashMap<>());
	}

	/**
	 * Making singleEntryMap
	 *
	 * @param key
	 *            new entry key
	 * @param object
	 *            new entry value
	 * @return built map with single element and pair of values
	 */
	private static Map<String, Object> constructSingleEntryMap(final String key, final Object object) {
		return constructDetails(Pair.of(key, object));
	}

	/**
	 * Details getter
	 *
	 * @return returns details map
	 */
	public Map<String, Object> getDetails() {
		return details;
	}

	/**
	 * Type getter
	 *
	 * @return returns exception type
	 */
	public ErrorType getType() {
		return type;
	}

	/**
	 * Exception details getter
	 *
	 * @return exception details
	 */
	public Describable getExceptionDetails() {
		return exceptionDetails;
	}

	/**
	 * Constructs details object for setting exception.
	 *
	 * @param columnName
	 *            Name of the column where exception happened
	 * @param settingName
	 *            Name of the setting that caused the exception
	 *
	 * @return Map containing column and setting names under defined keys
	 */
	public static Map<String, Object> constructSettingDetails(final String columnName, final String settingName) {
		// Column and setting names go under the "column" and "setting" keys so callers can read
		// them by name.
		return constructDetails(Pair.of(ERROR_DETAILS_KEY_COLUMN, columnName),
				Pair.of(ERROR_DETAILS_KEY_SETTING, settingName));
	}

	/**
	 * Details constructor
	 *
	 * @param entries
	 *            {@link org.apache.commons.lang3.tuple.Pair}&lt;Object, Object&gt;
	 * @return built map with details
	 */
	public static Map<String, Object> constructDetails(final Pair... entries) {
		final Map<String, Object> map = new HashMap<>();
		for (final Pair entry : entries) {
			// A null key throws NullPointerException. Keys become strings via toString, so the
			// keys 1 and "1" end up in the same map entry.
			map.put(entry.getKey().toString(), entry.getValue());
		}

		return map;
	}

	@Override
	public String toString() {
		// Throws NullPointerException if exceptionDetails is null.
		return super.toString() + ", details: " + details + ", exceptionDetails: " + this.exceptionDetails.describe();
	}
}
