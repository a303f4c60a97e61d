package com.talrovik.ag.storage.api.error;

/**
 * ProcessException class.
 *
 */
@SuppressWarnings("unused")
public class ProcessException extends Exception {

	/**
	 * ProcessException constructor
	 */
	public ProcessException() {
		// No message and no cause.
		super();
	}

	/**
	 * ProcessException constructor
	 *
	 * @param message
	 *            error message
	 */
	public ProcessException(final String message) {

		// Only a message is kept; there is no cause.
		super(message);
	}
}
