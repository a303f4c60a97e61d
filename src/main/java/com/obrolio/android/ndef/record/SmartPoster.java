/*
 * Recognizes smart poster records and unpacks their payload, which is itself an NDEF message,
 * reusing the URI and text parsers for the nested records.
 */
package com.obrolio.android.ndef.record;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.Arrays;

/**
 * NFC Forum smart poster: a nested NDEF message holding a URI record and, optionally, a text
 * record as its title.
 */
public class SmartPoster extends Record {
	private UriRecord uri;
	private TextRecord title;

	public static boolean matches(NdefRecord record) {
		return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
				&& Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER);
	}

	public static SmartPoster parse(NdefRecord record) {
		NdefMessage nested;
		try {
			nested = new NdefMessage(record.getPayload());
		} catch (FormatException e) {
			// A malformed payload becomes an unchecked IllegalArgumentException, with the format
			// error kept as its cause.
			throw new IllegalArgumentException("Smart poster payload is no NDEF message", e);
		}
		SmartPoster result = new SmartPoster();
		// The first URI and the first text record are kept.
		for (NdefRecord nestedRecord : nested.getRecords()) {
			// Either field stays null when the poster has no such nested record, so getUri and
			// getTitle may return null.
			if (result.uri == null && UriRecord.matches(nestedRecord)) {
				result.uri = UriRecord.parse(nestedRecord);
			} else if (result.title == null && TextRecord.matches(nestedRecord)) {
				result.title = TextRecord.parse(nestedRecord);
			}
		}
		return result;
	}

	public UriRecord getUri() {
		return uri;
	}

	public TextRecord getTitle() {
		return title;
	}
}
