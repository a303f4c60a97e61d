/*
 * Checked exception holding just a message; callers must catch or declare it.
 */
package com.obrolio.android.ndef.mifare.exception;

/**
 * Thrown when a block of a MIFARE Classic sector cannot be read.
 */
public class ReadException extends Exception {

	public ReadException(String message) {
		super(message);
	}
}
