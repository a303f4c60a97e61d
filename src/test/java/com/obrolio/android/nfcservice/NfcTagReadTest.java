package com.obrolio.android.nfcservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.obrolio.android.nfcservice.nfc.NdefTagWriter;
import com.obrolio.android.nfcservice.nfc.TagReader;
import com.obrolio.android.service.base.ServiceResult;
import com.obrolio.android.service.base.ServiceResultListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcTagReadTest {

    private final List<NfcTagInfo> results = new ArrayList<>();
    private NfcForegroundService service;

    @Before
    public void startService() {
        NfcForegroundService.intervalMessageShown = false;
        service = new NfcForegroundService(Robolectric.buildActivity(Activity.class).setup().get());
        service.addResultListener(new ServiceResultListener() {
            @Override
            public void onServiceResult(ServiceResult result) {
                results.add((NfcTagInfo) result.getValue());
            }
        });
        service.start2();
    }

    private static Intent scan(byte[] id, NdefRecord... records) {
        Tag tag = Tag.createMockTag(id, new int[0], new Bundle[0], 0);
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{new NdefMessage(records)});
    }

    /** The tag is handled on a thread of its own; its result comes back on the main looper. */
    private void awaitResults(int count) throws InterruptedException {
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void scannedTagDeliversIdAndTextRecord() throws Exception {
        service.dispatchIntent(scan(new byte[]{0x04, (byte) 0xA2, 0x1F},
                NdefRecord.createUri("https://example.org/p/42"), NdefRecord.createTextRecord("de", "Palette 42")));
        awaitResults(1);

        assertEquals(1, results.size());
        assertEquals("04A21F", results.get(0).getTagId());
        assertEquals("Palette 42", results.get(0).getContent());
        assertEquals("de", results.get(0).getRecord("text", "language"));
    }

    @Test
    public void sameTagWithinReadIntervalIsRejected() throws Exception {
        service.dispatchIntent(scan(new byte[]{0x01}, NdefRecord.createTextRecord("en", "first")));
        awaitResults(1);
        service.dispatchIntent(scan(new byte[]{0x01}, NdefRecord.createTextRecord("en", "again")));
        awaitResults(2);

        assertEquals(1, results.size());
        assertEquals("first", results.get(0).getContent());
    }

    @Test
    public void simulatedScanTakesIdFromIntentAndSkipsNdefWhenIgnored() {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x0A, 0x1F});
        Parcelable[] messages = {NdefTagWriter.createTextMessage("x")};

        NfcTagInfo info = TagReader.readTag(intent.getAction(), null, messages, intent, true);

        assertEquals("0A1F", info.getTagId());
        assertNull(info.getContent());
    }
}
