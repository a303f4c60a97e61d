/*
 * Builds the NfcTagInfo that a scan reports, in two steps: readTag uses only what the discovery
 * intent carried, and readAdditionalData then talks to the tag for what is missing. Content is set
 * once: the first value found wins, and later steps fill it only while it is null. A text record
 * therefore beats a URI, which beats the MIFARE application ids. putRecords also stores each
 * parsed record's values under a group and key on the info object.
 */
package com.obrolio.android.nfcservice.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.Parcelable;
import android.util.Log;

import com.obrolio.android.ndef.NdefTools;
import com.obrolio.android.ndef.mifare.MifareCardReader;
import com.obrolio.android.ndef.mifare.MifareTagReader;
import com.obrolio.android.ndef.record.Record;
import com.obrolio.android.ndef.record.SmartPoster;
import com.obrolio.android.ndef.record.TextRecord;
import com.obrolio.android.ndef.record.UriRecord;
import com.obrolio.android.nfcservice.NfcTagInfo;

import java.util.Arrays;

/**
 * Turns a discovered tag into an NfcTagInfo: the id as hex text, the tech list, and as content
 * the first text record (or else the first URI) of the NDEF messages, or else (additional data)
 * the application ids of a MIFARE Classic directory.
 */
public class TagReader {
    private static final String logTag = "com.obrolio.android.nfcservice.nfc.TagReader";

    /**
     * A simulated scan has no Tag; its id then comes from the intent's EXTRA_ID.
     */
    public static NfcTagInfo readTag(String action, Tag tag, Parcelable[] messages, Intent intent, boolean ignoreNdef) {
        // With neither a Tag nor EXTRA_ID, the id string is kept as null rather than failing.
        byte[] id = tag != null ? tag.getId() : intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        NfcTagInfo nfcTagInfo = new NfcTagInfo(id != null ? NdefTools.toHexString(id) : null, null);
        // The tag type holds the intent action the tag arrived with.
        nfcTagInfo.setTagType(action);
        if (tag != null) {
            nfcTagInfo.setTechList(tag.getTechList());
        }
        // With ignoreNdef set, content stays null here, so readAdditionalData later reads the NDEF
        // message straight from the tag.
        if (!ignoreNdef && messages != null) {
            for (Parcelable message : messages) {
                putRecords(nfcTagInfo, (NdefMessage) message);
            }
        }
        return nfcTagInfo;
    }

    /**
     * Reads from the tag itself: the NDEF message when the intent carried none, and the
     * application ids of a MIFARE Classic directory.
     */
    public static NfcTagInfo readAdditionalData(NfcTagInfo nfcTagInfo, Tag tag) {
        if (tag == null) {
            return nfcTagInfo;
        }
        try {
            // Reads the NDEF message only when no content was found, for instance when the intent
            // carried no message or ignoreNdef was set.
            if (nfcTagInfo.getContent() == null && TagTechChecker.hasTech(tag, Ndef.class.getName())) {
                putRecords(nfcTagInfo, NdefTools.readNdefMessage(tag));
            }
            if (TagTechChecker.hasTech(tag, MifareClassic.class.getName())) {
                MifareTagReader reader = new MifareTagReader(tag);
                reader.connect();
                try {
                    // The ids are kept as the bracketed, comma-separated text that Arrays.toString
                    // builds.
                    String applicationIds = Arrays.toString(new MifareCardReader(reader).listApplicationIds());
                    nfcTagInfo.putRecord("mifare", "applicationIds", applicationIds);
                    if (nfcTagInfo.getContent() == null) {
                        nfcTagInfo.setContent(applicationIds);
                    }
                } finally {
                    // Closed in finally, so the connection ends even when listing the ids throws.
                    reader.close();
                }
            }
        } catch (Exception e) {
            // Any failure in the NDEF or the MIFARE read ends this step with a debug log; whatever
            // was set before it stays, and the info is still returned.
            Log.d(logTag, "Cannot read additional data: " + e.getMessage());
        }
        return nfcTagInfo;
    }

    private static void putRecords(NfcTagInfo nfcTagInfo, NdefMessage message) {
        if (message == null) {
            return;
        }
        // Holds only the first URI, which becomes content after the loop if no text record set it;
        // a text record wins even when it comes later.
        String uri = null;
        for (Record record : NdefTools.parse(message)) {
            if (record instanceof TextRecord) {
                TextRecord text = (TextRecord) record;
                if (nfcTagInfo.getContent() == null) {
                    nfcTagInfo.setContent(text.getText());
                }
                // Every text record adds its language, while only the first text becomes content.
                nfcTagInfo.putRecord("text", "language", text.getLanguage());
            } else if (record instanceof UriRecord) {
                // String.valueOf turns a null Uri into the text null instead of throwing.
                uri = uri != null ? uri : String.valueOf(((UriRecord) record).getUri());
                nfcTagInfo.putRecord("uri", "uri", String.valueOf(((UriRecord) record).getUri()));
            } else if (record instanceof SmartPoster) {
                SmartPoster poster = (SmartPoster) record;
                if (poster.getUri() != null) {
                    nfcTagInfo.putRecord("smartposter", "uri", String.valueOf(poster.getUri().getUri()));
                }
                if (poster.getTitle() != null) {
                    nfcTagInfo.putRecord("smartposter", "title", poster.getTitle().getText());
                }
            }
        }
        // Example: records [uri a, text b] give content b, while [uri a, uri c] give a, unless an
        // earlier message already set content.
        if (nfcTagInfo.getContent() == null) {
            nfcTagInfo.setContent(uri);
        }
    }
}
