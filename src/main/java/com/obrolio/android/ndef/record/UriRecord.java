/*
 * Matches and parses URI records, keeping the result as an android Uri.
 */
package com.obrolio.android.ndef.record;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * NFC Forum URI record (prefix code and the rest of the URI), or a record of an absolute URI.
 */
public class UriRecord extends Record {
	private Uri uri;

	/**
	 * Absolute-URI records match by TNF alone, whatever their type bytes; well-known records also
	 * need the URI type.
	 */
	public static boolean matches(NdefRecord record) {
		return record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI
				|| (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_URI));
	}

	public static UriRecord parse(NdefRecord record) {
		UriRecord result = new UriRecord();
		// Android expands the prefix code of the payload's first byte.
		result.uri = record.toUri();
		return result;
	}

	public Uri getUri() {
		return uri;
	}
}
