package com.talrovik.ag.storage.api.error;

/**
 * DetailedException class.
 *
 */
@SuppressWarnings("unused")
public class DetailedException extends Exception {
	private String detail;

	/**
	 * DetailedException constructor.
	 *
	 * @param message
	 *            error message
	 * @param detail
	 *            detailed info of exception
	 */
	public DetailedException(final String message, final String detail) {
		super(message);
		// The detail is stored but has no getter here.
		this.detail = detail;
	}
}
