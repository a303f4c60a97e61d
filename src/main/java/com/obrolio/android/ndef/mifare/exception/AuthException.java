/*
 * Checked, so callers must catch or declare it; carries a message only.
 */
package com.obrolio.android.ndef.mifare.exception;

/**
 * Thrown when a MIFARE Classic sector cannot be authenticated.
 */
public class AuthException extends Exception {

	public AuthException(String message) {
		super(message);
	}
}
