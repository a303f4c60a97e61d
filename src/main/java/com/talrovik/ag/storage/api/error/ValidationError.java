package com.talrovik.ag.storage.api.error;

import java.util.HashSet;
import java.util.Set;

/**
 * Validation exception.
 *
 */
@SuppressWarnings("unused")
public class ValidationError extends Exception {

	/**
	 * Starts as an empty set, so the three-argument constructor never leaves names null.
	 */
	private Set<String> names = new HashSet<>();
	private String field;
	private final String table;

	/**
	 * Exception constructor with all fields filled.
	 * 
	 * @param table
	 *            table name
	 * @param field
	 *            field name
	 * @param message
	 *            message to be shown
	 */
	public ValidationError(final String table, final String field, final String message) {
		super(message);
		this.field = field;
		this.table = table;
	}

	/**
	 * Exception constructor with all possible fields.
	 * 
	 * @param table
	 *            table name
	 * @param field
	 *            field name
	 * @param names
	 *            item names
	 * @param message
	 *            message to be shown
	 */
	public ValidationError(final String table, final String field, final Set<String> names, final String message) {
		this(table, field, message);

		// Replaces the default set with the caller's set as given; a null argument sets names to
		// null.
		this.names = names;
	}
}
