/*
 * Converts Android NDEF data into this library's record objects, formats byte arrays as hex, and
 * reads the NDEF message from a tag. readNdefMessage yields an NdefMessage, parse turns it into
 * Record objects through parseRecords, and the two hex helpers work on their own.
 */
package com.obrolio.android.ndef;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.obrolio.android.ndef.record.Record;
import com.obrolio.android.ndef.record.SmartPoster;
import com.obrolio.android.ndef.record.TextRecord;
import com.obrolio.android.ndef.record.UriRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NdefTools {

	public static List<Record> parse(NdefMessage ndefMessage) {

		return parseRecords(ndefMessage.getRecords());
	}

	/**
	 * Each record goes to the first of UriRecord, TextRecord and SmartPoster whose matches accepts
	 * it, tried in that order; records none accepts are dropped, so the list can be shorter than
	 * the input and is empty for an empty array.
	 */
	public static List<Record> parseRecords(NdefRecord[] ndefRecords) {
		List<Record> result = new ArrayList<Record>();
		for (NdefRecord record : ndefRecords) {
			if (UriRecord.matches(record)) {
				result.add(UriRecord.parse(record));
			} else if (TextRecord.matches(record)) {
				result.add(TextRecord.parse(record));
			}
			else if (SmartPoster.matches(record)) {
				result.add(SmartPoster.parse(record));
			}
		}
		return result;
	}

	public static String toHexString(byte[] ba) {
        // An empty array gives null, not an empty string.
        if(ba.length == 0) {
            return null;
        }
        
        String[] HEX_CHAR_TABLE = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        StringBuffer sb = new StringBuffer(ba.length * 2);
        for (int i = 0; i < ba.length; i++) {
            // The high nibble is masked, shifted and masked again so the index stays in 0..15 even
            // for negative bytes: 0xF0 is -16, the shift gives a large int, the byte cast gives -1
            // and & 0xf gives 15, so {0x0A, 0xF0} yields "0AF0".
            sb.append(HEX_CHAR_TABLE[(byte)(((byte)(ba[i] & 0xf0)) >>> 4) & 0xf]);
            sb.append(HEX_CHAR_TABLE[(byte)(ba[i] & 0xf)]);
        }
        return new String(sb);
    }

	public static String toReversedHexString(byte[] ba) {
        if(ba.length == 0) {
            return null;
        }
        
        String[] HEX_CHAR_TABLE = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F"};
        StringBuffer sb = new StringBuffer(ba.length * 2);
        // Walks from the last byte down, so {0x01, 0x02} gives "0201".
        for (int i = ba.length-1; i >=0; i--) {
            sb.append(HEX_CHAR_TABLE[(byte)(((byte)(ba[i] & 0xf0)) >>> 4) & 0xf]);
            sb.append(HEX_CHAR_TABLE[(byte)(ba[i] & 0xf)]);
        }
        return new String(sb);
    }

	public static NdefMessage readNdefMessage(Tag tag)
			throws FormatException, IOException {
		Ndef n = Ndef.get(tag);
		// A message already cached for the tag is returned without opening a connection.
		NdefMessage m = n.getCachedNdefMessage();
		if (m != null) {
			return m;
		}
		try {
			if (n.isConnected())
				n.close();
			n.connect();
			m = n.getNdefMessage();
			n.close();
			return m;
		} catch (IOException e) {
			// Errors are printed and rethrown unchanged; the finally block still closes the
			// connection, and a failure there is only printed.
			e.printStackTrace();
			throw e;
		} catch (FormatException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try{
				n.close();
			}
			 catch(IOException e3)
			{
				e3.printStackTrace();
			}
		}
	}
}
