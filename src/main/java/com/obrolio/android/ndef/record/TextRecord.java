/*
 * Parses the well-known text record type into its language code and its text.
 */
package com.obrolio.android.ndef.record;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * NFC Forum text record: a status byte (bit 7 set for UTF-16, bits 0..5 the length of the
 * language code), the language code and the text.
 */
public class TextRecord extends Record {
	private String language;
	private String text;

	public static boolean matches(NdefRecord record) {
		return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
				&& Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
	}

	public static TextRecord parse(NdefRecord record) {
		byte[] payload = record.getPayload();
		// Example: status byte 0x02 followed by en and Hi gives UTF-8, languageLength 2, language
		// en and text Hi.
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		int languageLength = payload[0] & 0x3f;
		TextRecord result = new TextRecord();
		result.language = new String(payload, 1, languageLength, Charset.forName("US-ASCII"));
		// The text is everything after the status byte and the language code, so its length is the
		// payload length minus 1 minus languageLength.
		result.text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
		return result;
	}

	public String getLanguage() {
		return language;
	}

	public String getText() {
		return text;
	}
}
