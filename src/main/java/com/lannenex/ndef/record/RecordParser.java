/*
 * Reads a range of bytes as one NDEF message and turns each record into a wrapper, keeping the
 * records' order and count. Handover records keep only their id and payload, while any other
 * record is held as the original NdefRecord and handed back unchanged by toNdefRecord. Bytes that
 * do not form a message make the NdefMessage constructor throw FormatException to the caller
 * before any record is made.
 */
package com.lannenex.ndef.record;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.lannenex.handover.select.CarrierRecord;
import com.lannenex.handover.select.HandoverRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the records of a nested NDEF message: alternative carrier records become
 * HandoverRecords, handover carrier records CarrierRecords, others are kept as they are.
 */
public class RecordParser {

	public static List<BaseRecord> parseRecords(byte[] data, int offset, int length) throws FormatException {
		NdefMessage message = new NdefMessage(Arrays.copyOfRange(data, offset, offset + length));
		List<BaseRecord> result = new ArrayList<BaseRecord>();
		for (final NdefRecord record : message.getRecords()) {
			// The TNF is checked together with the type bytes, so a record of another TNF whose
			// type happens to match is kept as it is.
			if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_ALTERNATIVE_CARRIER)) {
				result.add(new HandoverRecord(record.getId(), record.getPayload()));
			} else if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_HANDOVER_CARRIER)) {
				result.add(new CarrierRecord(record.getId(), record.getPayload()));
			} else {
				// The anonymous wrapper captures the final loop variable and never sets recordId.
				result.add(new BaseRecord() {
					@Override
					public NdefRecord toNdefRecord() {
						return record;
					}
				});
			}
		}
		return result;
	}
}
