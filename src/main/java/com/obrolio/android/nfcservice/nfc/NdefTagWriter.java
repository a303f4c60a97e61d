/*
 * Writes and reads NDEF messages through Android's tag technologies and reports writes as
 * TagResult values. writeTag formats a blank tag with the message when the tag offers
 * NdefFormatable. Otherwise it writes through Ndef after checking that the tag is writable and
 * large enough. createTextMessage builds a one-record message for writing. readTextMessage turns
 * the messages delivered in an intent back into the text of the first record.
 */
package com.obrolio.android.nfcservice.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;
import android.util.Log;

import com.ndef.parser.record.ParsedRecord;
import com.ndef.parser.record.RawRecord;
import com.ndef.parser.record.RecordList;
import com.obrolio.android.ndef.record.TextRecord;
import com.obrolio.android.nfcservice.feedback.TagResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class NdefTagWriter {
    public static String logTag = "com.obrolio.android.nfcservice.nfc.NdefTagWriter";
    
    private static void logNotWriteable() {
        Log.d(logTag, "Ndef not writeable");
    }

    private static void logException(Exception exception) {
        exception.printStackTrace();
    }
    private static void logTooSmall(int length, int maxSize) {
        Log.d(logTag, "Write Ndef too small, length: " + length + " , maxSize: " + maxSize);
    }

    public static void logCannotWriteTech() {
        Log.d(logTag, "Cannot write tech");
    }

    /**
     * Empty hook, called after each successful format or write.
     */
    private static void onSuccess() {
        
    }
    
    /**
     * Takes one path only: a tag that offers NdefFormatable is formatted with the message, and if
     * that fails EXCEPTION is returned without trying Ndef. A tag with neither technology gives
     * WRITE_FAILED, and any exception during an Ndef write gives EXCEPTION.
     */
    public static TagResult writeTag(NdefMessage message, Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable != null) {
            Log.d(logTag, "Write unformatted tag");
            try {
                formatable.connect();
                formatable.format(message);
                onSuccess();
                return TagResult.SUCCESS;
            } catch (Exception e) {
                logException(e);
            } finally {
                // A failure while closing is ignored, so it cannot replace the result already
                // returned.
                try {
                    formatable.close();
                } catch (IOException e) {
                }
            }
            Log.d(logTag, "Cannot write unformatted tag");
        } else {
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                logCannotWriteTech();
                return TagResult.WRITE_FAILED;
            }
            try {
                Log.d(logTag, "Write formatted tag");
                ndef.connect();
                if (!ndef.isWritable()) {
                    Log.d(logTag, "Tag is not writeable");
                    logNotWriteable();
                    return TagResult.NOT_WRITEABLE;
                }
                // The serialized message must fit in getMaxSize bytes; a larger one gives
                // WRITE_CONTENT_TOO_LONG and nothing is written.
                if (ndef.getMaxSize() < message.toByteArray().length) {
                    Log.d(logTag, "Tag size is too small, have " + ndef.getMaxSize() + ", need " +
                            message.toByteArray().length);
                    logTooSmall(message.toByteArray().length, ndef.getMaxSize());
                    return TagResult.WRITE_CONTENT_TOO_LONG;
                }
                ndef.writeNdefMessage(message);
                onSuccess();
                return TagResult.SUCCESS;
            } catch (Exception e) {
                logException(e);
            } finally {
                try {
                    ndef.close();
                } catch (IOException e) {
                }
            }
            Log.d(logTag, "Cannot write formatted tag");
        }
        return TagResult.EXCEPTION;
    }

    /**
     * The text record payload is a status byte holding the language code length, then the language
     * bytes, then the UTF-8 text. An empty payload gives a single TNF_EMPTY record instead. Null
     * is returned only if a charset is unsupported.
     */
    public static NdefMessage createTextMessage(String payload) {
        byte[] langBytes;
        byte[] textBytes;
        try {
            langBytes = "".getBytes("US-ASCII");
            textBytes = payload.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        data[0] = (byte) langBytes.length;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
        NdefRecord[] records = new NdefRecord[1];
        if (payload.equals("")) {
            records[0] = new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null);
        } else {
            records[0] = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
                    NdefRecord.RTD_TEXT, new byte[0], data);
        }
        return new NdefMessage(records);
    }

    /**
     * Parses every record of every message, wrapping records that fail to parse, but takes text
     * only from the first record. That record is decoded as a text record when it matches;
     * otherwise its payload is read in the platform default charset. Returns null when there are
     * no messages, zero messages, or reading the first record throws.
     */
    public static String readTextMessage(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (messages != null) {
            NdefMessage[] ndefMessages = new NdefMessage[messages.length];
            for (int i = 0; i < messages.length; i++) {
                ndefMessages[i] = (NdefMessage) messages[i];
            }

            if (messages.length > 0) {
                RecordList records = new RecordList();
                for (int i = 0; i < messages.length; i++) {
                    for (NdefRecord record : ((NdefMessage) messages[i]).getRecords()) {
                        try {
                            records.add(ParsedRecord.parse(record));
                        } catch (FormatException e) {
                            records.add(RawRecord.wrap(record));
                        }
                    }
                }

                try {
                    NdefRecord record = records.get(0).getNdefRecord();
                    byte[] payload = record.getPayload();
                    String line = TextRecord.matches(record) ? TextRecord.parse(record).getText() : new String(payload);
                    return line;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("TEST", "EMPTYNDEFMESSAGE");
            }
        } else {
            Log.d("TEST", "NONNDEFMESSAGE");
        }
        return null;
    }
}
