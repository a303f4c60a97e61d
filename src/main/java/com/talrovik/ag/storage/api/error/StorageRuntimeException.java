/*
 * Unchecked carrier of a storage error: it holds an ErrorType from StorageException, a Describable
 * with the exception details and a String-keyed details map, all returned by getters and printed
 * by toString. The key/value constructors chain into the four-argument one through a one-entry
 * map.
 */
package com.talrovik.ag.storage.api.error;

import com.talrovik.ag.storage.api.error.message.Describable;

import java.util.HashMap;
import java.util.Map;

/**
 * StorageRuntimeException class.
 *
 */
@SuppressWarnings("unused")
public class StorageRuntimeException extends RuntimeException {

	private final StorageException.ErrorType type;

	private final Describable exceptionDetails;

	private final Map<String, Object> details;

	/**
	 * StorageRuntimeException constructor.
	 *
	 * @param type
	 *            exception type
	 * @param cause
	 *            cause
	 * @param exceptionDetails
	 *            exception details
	 * @param details
	 *            map of detail entries
	 */
	public StorageRuntimeException(final Throwable cause, final StorageException.ErrorType type,
			final Describable exceptionDetails, final Map<String, Object> details) {
		super(cause);
		this.type = type;
		this.exceptionDetails = exceptionDetails;
		this.details = details;
	}

	public StorageRuntimeException(final StorageException.ErrorType type, final Describable exceptionDetails,
			final String key, final Object value) {
		// Chains on with a null cause.
		this(null, type, exceptionDetails, key, value);
	}

	public StorageRuntimeException(final Throwable cause, final StorageException.ErrorType type,
			final Describable exceptionDetails, final String key, final Object value) {
		this(cause, type, exceptionDetails, singletonMap(key, value));
	}

	/**
	 * Builds a new mutable HashMap that holds only the given entry; HashMap allows a null key or a
	 * null value.
	 */
	private static Map<String, Object> singletonMap(final String key, final Object value) {
		final Map<String, Object> map = new HashMap<>();
		map.put(key, value);
		return map;
	}

	public StorageException.ErrorType getType() {
		return type;
	}

	public Map<String, Object> getDetails() {
		return details;
	}

	public Describable getExceptionDetails() {
		return exceptionDetails;
	}

	@Override
	public String toString() {
		// describe() is called on exceptionDetails, so toString throws NullPointerException if the
		// exception was built with null details.
		return super.toString() + ", details: " + details + ", exceptionDetails: " + this.exceptionDetails.describe();
	}
}
