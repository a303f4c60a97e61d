/*
 * Wraps an NdefRecord after checking that its TNF carries a type; parse throws FormatException for
 * empty, unknown and unchanged records and otherwise keeps the record as it is. The constructor is
 * protected, so other code gets instances only through parse or through subclasses such as
 * RawRecord.
 */
package com.ndef.parser.record;

import android.nfc.FormatException;
import android.nfc.NdefRecord;

/**
 * An NDEF record whose type is known.
 */
public class ParsedRecord {

	private final NdefRecord ndefRecord;

	protected ParsedRecord(NdefRecord ndefRecord) {
		this.ndefRecord = ndefRecord;
	}

	/**
	 * Records without a type (empty, unknown or unchanged chunks) cannot be parsed.
	 */
	public static ParsedRecord parse(NdefRecord record) throws FormatException {
		short tnf = record.getTnf();
		if (tnf == NdefRecord.TNF_EMPTY || tnf == NdefRecord.TNF_UNKNOWN || tnf == NdefRecord.TNF_UNCHANGED) {
			throw new FormatException("Record has no type, tnf " + tnf);
		}
		return new ParsedRecord(record);
	}

	public NdefRecord getNdefRecord() {
		return ndefRecord;
	}
}
