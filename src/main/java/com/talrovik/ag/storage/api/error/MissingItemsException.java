package com.talrovik.ag.storage.api.error;

import java.util.List;

/**
 * Exception thrown when something named lacks one or more required items.
 *
 */
public class MissingItemsException extends IllegalArgumentException {
	/**
	 * @param name
	 *            name of the object missing items
	 * @param items
	 *            the missing items
	 */
	public MissingItemsException(final String name, final List<String> items) {
		// A null list prints as "null", e.g. "t is missing the following items: [a, b]".
		super(name + " is missing the following items: " + describeList(items));
	}

	private static final String describeList(final List<String> items) {
		// Returning null lets the message still be built when items is null.
		return items == null ? null : items.toString();
	}
}
