/*
 * Reads and writes NFC Handover Select records. parse splits the payload into a packed version
 * byte and a nested NDEF message, keeping handover records and a trailing carrier. toNdefRecord
 * writes them back in the same order, with handover records first and the carrier last. Equality
 * and hashing cover the nested list, the carrier and both versions.
 */
package com.lannenex.handover.select;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.lannenex.ndef.record.BaseRecord;
import com.lannenex.ndef.record.RecordParser;

import java.util.ArrayList;
import java.util.List;

public class HandoverSelectRecord extends BaseRecord {

	/**
	 * Defaults 1 and 2 pack into the version byte 0x12; each must stay within 0..15 to fit its own
	 * nibble.
	 */
	private byte majorVersion = 1;
	private byte minorVersion = 2;
	private List<HandoverRecord> records = new ArrayList<HandoverRecord>();
	private CarrierRecord carrier;

	public static HandoverSelectRecord parse(NdefRecord record) throws FormatException {
		// The payload needs at least one byte, because data[0] is read unchecked; a one-byte
		// payload gives a record with versions only.
		byte[] data = record.getPayload();
		HandoverSelectRecord handoverSelectRecord = new HandoverSelectRecord();
		// first byte: high nibble is the major version, low nibble the minor version
		byte minorVersion = (byte) (0x0f & data[0]);
		// Masking after the shift drops the bits that sign extension adds for a negative byte:
		// 0xA3 gives major 10 and minor 3.
		byte majorVersion = (byte) ((data[0] >> 4) & 0x0f);
		handoverSelectRecord.setMinorVersion(minorVersion);
		handoverSelectRecord.setMajorVersion(majorVersion);
		if (data.length > 1) {
			validatePayload(data, 1, data.length - 1);
			List<BaseRecord> ndefRecords = RecordParser.parseRecords(data, 1, data.length - 1);
			for (int i = 0; i < ndefRecords.size(); i++) {
				BaseRecord ndefRecord = ndefRecords.get(i);
				// Other record types are skipped, and handover records keep their nested order.
				if (ndefRecord instanceof HandoverRecord) {
					handoverSelectRecord.addRecord((HandoverRecord) ndefRecord);
				} else if (ndefRecord instanceof CarrierRecord) {
					// only accepted as the last nested record
					if (i == (ndefRecords.size() - 1)) {
						handoverSelectRecord.setCarrier((CarrierRecord) ndefRecord);
					}
				}
			}
		}
		return handoverSelectRecord;
	}

	public void setMajorVersion(byte majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(byte minorVersion) {
		this.minorVersion = minorVersion;
	}

	public void setCarrier(CarrierRecord carrierRecord) {
		this.carrier = carrierRecord;
	}

	public boolean hasCarrier() {
		return this.carrier != null;
	}

	public boolean hasRecords() {
		return !records.isEmpty();
	}

	public void addRecord(HandoverRecord record) {
		records.add(record);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((records == null) ? 0 : records.hashCode());
		result = prime * result + ((carrier == null) ? 0 : carrier.hashCode());
		result = prime * result + (majorVersion);
		result = prime * result + (minorVersion);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Records compare as lists, so the same handover records in another order make the objects
		// unequal.
		HandoverSelectRecord other = (HandoverSelectRecord) obj;
		if (records == null) {
			if (other.records != null)
				return false;
		} else if (!records.equals(other.records))
			return false;
		if (carrier == null) {
			if (other.carrier != null)
				return false;
		} else if (!carrier.equals(other.carrier))
			return false;
		if (majorVersion != other.majorVersion) {
			return false;
		}
		if (minorVersion != other.minorVersion) {
			return false;
		}
		return true;
	}

	@Override
	public NdefRecord toNdefRecord() {
		List<NdefRecord> ndefRecords = new ArrayList<NdefRecord>();
		if (hasRecords()) {
			for (BaseRecord record : records) {
				ndefRecords.add(record.toNdefRecord());
			}
		}
		if (hasCarrier()) {
			ndefRecords.add(carrier.toNdefRecord());
		}
		// With nothing nested the payload is the version byte alone, which is the one-byte case
		// parse accepts.
		byte[] nestedMessagePayload = new byte[0];
		if (!ndefRecords.isEmpty()) {
			NdefMessage nestedNdefMessage = new NdefMessage(ndefRecords.toArray(new NdefRecord[ndefRecords.size()]));
			nestedMessagePayload = nestedNdefMessage.toByteArray();
		}

		// version byte followed by the nested message
		byte[] payload = new byte[nestedMessagePayload.length + 1];
		byte majorMinor = (byte) ((majorVersion << 4) | minorVersion);
		payload[0] = majorMinor;
		System.arraycopy(nestedMessagePayload, 0, payload, 1, nestedMessagePayload.length);

		// recordId and emptyId are inherited, and a null id falls back to emptyId.
		byte[] id = recordId != null ? recordId : emptyId;

		NdefRecord handoverSelect = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_HANDOVER_SELECT, id, payload);
		return handoverSelect;
	}

}
