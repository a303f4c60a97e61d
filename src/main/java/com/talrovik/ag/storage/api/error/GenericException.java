package com.talrovik.ag.storage.api.error;

/**
 * GenericException class.
 *
 */
@SuppressWarnings("unused")
public class GenericException extends Exception {

	/**
	 * Default constructor.
	 */
	public GenericException() {
		// No message and no cause.
		super();
	}

	/**
	 * Exception constructor.
	 * 
	 * @param message
	 *            the message to be shown
	 */
	public GenericException(final String message) {
		// Only a message is kept; there is no cause.
		super(message);
	}
}
