/*
 * Wraps any NdefRecord through wrap and a private constructor, skipping the TNF check of
 * ParsedRecord.parse.
 */
package com.ndef.parser.record;

import android.nfc.NdefRecord;

/**
 * A record kept as read, for records that ParsedRecord cannot parse.
 */
public class RawRecord extends ParsedRecord {

	private RawRecord(NdefRecord ndefRecord) {
		super(ndefRecord);
	}

	public static RawRecord wrap(NdefRecord record) {
		return new RawRecord(record);
	}
}
