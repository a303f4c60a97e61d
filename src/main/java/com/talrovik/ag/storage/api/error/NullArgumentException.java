package com.talrovik.ag.storage.api.error;

/**
 * NullArgumentException class.
 *
 */
@SuppressWarnings("unused")
public class NullArgumentException extends IllegalArgumentException {

	/**
	 * Exception constructor.
	 *
	 * @param argName
	 *            argument name
	 */
	public NullArgumentException(final String argName) {
		// A null name falls back to "Argument", giving "Argument must not be null.".
		super((argName == null ? "Argument" : argName) + " must not be null.");
	}
}
