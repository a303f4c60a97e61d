/*
 * Base of the record wrappers: a subclass keeps an optional id and turns itself back into an
 * NdefRecord, and emptyId is the shared zero-length id used when no id was given.
 */
package com.lannenex.ndef.record;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * A record that can be written back as an NDEF record.
 */
public abstract class BaseRecord {

	protected static final byte[] emptyId = new byte[0];

	protected byte[] recordId;

	public abstract NdefRecord toNdefRecord();

	/**
	 * Throws FormatException unless the given bytes hold a whole NDEF message.
	 */
	protected static void validatePayload(byte[] data, int offset, int length) throws FormatException {
		// Only the constructor's parse matters here: the byte range is copied out first, so the
		// message parse sees just those bytes, and NdefMessage throws FormatException when they
		// are not a whole message.
		new NdefMessage(Arrays.copyOfRange(data, offset, offset + length));
	}
}
