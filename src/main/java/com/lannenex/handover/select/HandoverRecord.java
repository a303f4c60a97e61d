/*
 * Keeps an alternative carrier record's id and payload and rebuilds a well-known record of that
 * type from them, with the shared empty id when none was given. equals and hashCode compare
 * payload contents only, so records that differ only in id match in sets and maps.
 */
package com.lannenex.handover.select;

import android.nfc.NdefRecord;

import com.lannenex.ndef.record.BaseRecord;

import java.util.Arrays;

/**
 * Alternative carrier record ("ac") of a handover select message, kept as its payload.
 */
public class HandoverRecord extends BaseRecord {

	private byte[] payload;

	public HandoverRecord(byte[] id, byte[] payload) {
		this.recordId = id;
		this.payload = payload;
	}

	@Override
	public NdefRecord toNdefRecord() {
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_ALTERNATIVE_CARRIER, recordId != null ? recordId : emptyId, payload);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(payload);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HandoverRecord && Arrays.equals(payload, ((HandoverRecord) obj).payload);
	}
}
