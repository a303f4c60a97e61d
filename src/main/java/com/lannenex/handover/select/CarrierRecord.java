/*
 * Keeps a handover carrier record's id and payload and rebuilds a well-known record of that type
 * from them, using an empty id when none was given. equals and hashCode look at the payload bytes
 * only, so two records that differ only in id are equal.
 */
package com.lannenex.handover.select;

import android.nfc.NdefRecord;

import com.lannenex.ndef.record.BaseRecord;

import java.util.Arrays;

/**
 * Handover carrier record ("Hc"), kept as its payload.
 */
public class CarrierRecord extends BaseRecord {

	private byte[] payload;

	public CarrierRecord(byte[] id, byte[] payload) {
		this.recordId = id;
		this.payload = payload;
	}

	@Override
	public NdefRecord toNdefRecord() {
		return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_HANDOVER_CARRIER, recordId != null ? recordId : emptyId, payload);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(payload);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CarrierRecord && Arrays.equals(payload, ((CarrierRecord) obj).payload);
	}
}
