package com.obrolio.android.nfcservice;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NFC from a screen of the test configuration set "devices" (src/test/resources/devices/devices):
 * a tag laid on the device comes back through the foreground dispatch's PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTagReadTest.ShadowTagTechnology.class, NfcTagReadTest.ShadowNdef.class, NfcTagReadTest.ShadowMifareClassic.class})
public class NfcTagReadTest {

    /** What the tags hold: NDEF messages written, NTAG pages and MIFARE Classic blocks by tag id. */
    static final Map<String, NdefMessage> written = new HashMap<>();
    static final Map<String, byte[][]> ntagPages = new HashMap<>();
    static final Map<String, byte[][]> classicBlocks = new HashMap<>();

    private ActivityController<LayoutActivity> controller;
    private LayoutActivity activity;

    @Before
    public void startOnTheNfcScreen() throws Exception {
        NfcForegroundService.intervalMessageShown = false;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        StartActivityTest.deploy("/devices/devices", "devices");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launchIntent("devices")).setup().get();
        controller = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    /**
     * Lays a tag on the device: the adapter fills the foreground dispatch's PendingIntent, the
     * activity gets it as a new intent; its reading ends on a thread of its own.
     */
    private void lay(Tag tag, NdefMessage message) throws Exception {
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        Intent fill = new Intent(message != null ? NfcAdapter.ACTION_NDEF_DISCOVERED : NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        if (message != null) {
            fill.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{message});
        }
        dispatch.send(activity, 0, fill);
        Intent delivered = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LayoutActivity.class.getName(), delivered.getComponent().getClassName());
        controller.newIntent(delivered);
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Tag ndefTag(byte[] id) {
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 144);
        ndef.putInt("ndefcardstate", 2); // read/write
        ndef.putInt("ndeftype", 2);
        return Tag.createMockTag(id, new int[]{6 /* NDEF */}, new Bundle[]{ndef}, 0);
    }

    /** An NTAG216: NFC-A with the NXP id, Ultralight C type. */
    private static Tag ntag(byte[] id) {
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0);
        nfcA.putByteArray("atqa", new byte[]{0x44, 0x00});
        Bundle ultralight = new Bundle();
        ultralight.putBoolean("isulc", true);
        byte[][] pages = new byte[0xE7][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new byte[4];
        }
        pages[0xE3] = new byte[]{0x04, 0x00, 0x00, (byte) 0xFF}; // AUTH0 0xFF: not protected
        ntagPages.put(Arrays.toString(id), pages);
        return Tag.createMockTag(id, new int[]{1 /* NFC_A */, 9 /* MIFARE_ULTRALIGHT */}, new Bundle[]{nfcA, ultralight}, 0);
    }

    /**
     * A MIFARE Classic card whose directory names the applications of the sectors after it: a 1K card's MAD v1 in
     * sector 0 (sectors 1, 2, ...), or a 4K card's second directory, MAD v2 in sector 16 (sectors 17, 18, ...).
     */
    private static Tag mifareClassic(byte[] id, boolean fourK, int... applicationIds) {
        byte[][] blocks = new byte[fourK ? 256 : 64][16];
        int directory = fourK ? 64 : 1;
        for (int i = 0; i < applicationIds.length; i++) {
            blocks[directory][2 + 2 * i] = (byte) applicationIds[i]; // low byte first
            blocks[directory][3 + 2 * i] = (byte) (applicationIds[i] >> 8);
        }
        blocks[3][9] = (byte) (fourK ? 0xC2 : 0xC1); // general purpose byte: a MAD, version 2 or 1
        classicBlocks.put(Arrays.toString(id), blocks);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) (fourK ? 0x18 : 0x08));
        nfcA.putByteArray("atqa", new byte[]{(byte) (fourK ? 0x02 : 0x04), 0x00});
        return Tag.createMockTag(id, new int[]{1 /* NFC_A */, 8 /* MIFARE_CLASSIC */}, new Bundle[]{nfcA, new Bundle()}, 0);
    }

    private static String text(GnEditText field) {
        return field.getEditText().getText().toString();
    }

    @Test
    public void laidTagsShowTheirIdAndTextAndTheSameCardIsRefusedWithinTheInterval() throws Exception {
        click(activity, "toNfc");
        lay(ndefTag(new byte[]{0x04, (byte) 0xA2, 0x1F}), new NdefMessage(NdefRecord.createUri("https://example.org/p/42"),
                NdefRecord.createTextRecord("de", "Palette 42")));
        assertEquals("04A21F", text(view(activity, "tagId")));
        assertEquals("Palette 42", text(view(activity, "tagText")));

        lay(ndefTag(new byte[]{0x01}), new NdefMessage(NdefRecord.createTextRecord("en", "second")));
        assertEquals("01", text(view(activity, "tagId")));
        assertEquals("second", text(view(activity, "tagText")));

        lay(ndefTag(new byte[]{0x01}), new NdefMessage(NdefRecord.createTextRecord("en", "again")));
        assertEquals("second", text(view(activity, "tagText")));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("5"));
    }

    @Test
    public void aTextWrittenThroughTheScreenReadsBackWhole() throws Exception {
        click(activity, "toNfcWrite");
        click(activity, "lastTag"); // the service started from the screen reports to this widget
        type(activity, "toWrite", "Palette 42");
        click(activity, "write");
        Tag blank = ndefTag(new byte[]{0x0B, 0x0C});
        lay(blank, null);
        assertEquals("0B0C", ((GnTextView) view(activity, "lastTag")).getText().toString());

        click(activity, "stop");
        lay(blank, written.get(Arrays.toString(blank.getId())));
        assertEquals("Palette 42", text(view(activity, "readBack")));

        // with "nfc,sourceType,embedded" the service reports the tag's text, not its id
        click(activity, "lastText");
        lay(blank, written.get(Arrays.toString(blank.getId())));
        assertEquals("Palette 42", ((GnTextView) view(activity, "lastText")).getText().toString());
    }

    @Test
    public void anNtagIsProtectedWithTheSettingsPasswordAndRead() throws Exception {
        AgPreferences.putString("PREF_KEY_NFC_PASSWORD", "pw42");
        AgPreferences.putString("PREF_KEY_NFC_PACK", "ok");
        Tag tag = ntag(new byte[]{0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
        byte[][] pages = ntagPages.get(Arrays.toString(tag.getId()));
        pages[4] = "Crat".getBytes();
        pages[5] = new byte[]{'e', ' ', '7', (byte) 0xFE}; // the text as the helper writes it

        click(activity, "toNtag");
        click(activity, "protect");
        lay(tag, null);
        assertEquals(0, pages[0xE3][3]); // AUTH0: protected from page 0
        assertArrayEquals("opwk".getBytes(), pages[0xE5]); // the password block the helper builds from them
        assertArrayEquals(new byte[]{'o', 'k', 0, 0}, pages[0xE6]);

        click(activity, "stop");
        click(activity, "toNfc");
        lay(tag, null); // read with the password, which is taken off first
        assertEquals("Crate 7", text(view(activity, "tagText")));
        assertEquals((byte) 0xFF, pages[0xE3][3]);
    }

    @Test
    public void withNoPasswordInTheSettingsAnNtagIsReadAndLeftOpen() throws Exception {
        Tag tag = ntag(new byte[]{0x04, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26});
        byte[][] pages = ntagPages.get(Arrays.toString(tag.getId()));

        click(activity, "toNtag");
        click(activity, "protectedTag");
        lay(tag, null);
        assertEquals("04212223242526", ((GnTextView) view(activity, "protectedTag")).getText().toString());
        assertEquals((byte) 0xFF, pages[0xE3][3]); // AUTH0: still open
        assertEquals(2, ntagResult()); // TagResult.INVALID_PASSWORD
    }

    @Test
    public void anNtagProtectedWithAnotherPasswordStaysSoAndTheReadSaysIt() throws Exception {
        AgPreferences.putString("PREF_KEY_NFC_PASSWORD", "pw42");
        AgPreferences.putString("PREF_KEY_NFC_PACK", "ok");
        Tag tag = ntag(new byte[]{0x04, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36});
        byte[][] pages = ntagPages.get(Arrays.toString(tag.getId()));
        pages[0xE3][3] = 0; // protected from page 0, by a password that is not the settings'
        pages[0xE5] = "abcd".getBytes();

        click(activity, "toNtag");
        click(activity, "readTag");
        lay(tag, null);
        assertEquals(0, pages[0xE3][3]);
        assertEquals(2, ntagResult()); // TagResult.INVALID_PASSWORD
    }

    /** The result code that the NTAG step left in the screen's variable. */
    private static int ntagResult() {
        return (int) ((DtNumber) StorageManager.getInstance().getVariables().get("ntagResult").getData().getValue()).getNumber();
    }

    /** Writes the text from the write screen to a blank NTAG; gives the tag's pages. */
    private byte[][] writeToNtag(String text, int id) throws Exception {
        type(activity, "toWrite", text);
        click(activity, "write");
        Tag tag = ntag(new byte[]{0x04, 0x41, (byte) id});
        lay(tag, null);
        return ntagPages.get(Arrays.toString(tag.getId()));
    }

    @Test
    public void textsWrittenToAnNtagEndWithAMarkWithinItsUserMemory() throws Exception {
        byte[] mark = {(byte) 0xFE, (byte) 0xFE, (byte) 0xFE, (byte) 0xFE};
        click(activity, "toNfcWrite");
        assertArrayEquals(mark, writeToNtag("Crate 42", 1)[6]); // a full last page: the mark takes the next one
        assertArrayEquals(new byte[4], writeToNtag("\u00e9".repeat(445), 2)[4]); // 890 bytes: too long, nothing written
        // 888 bytes in 883 characters: the mark would fall on the dynamic lock bytes after user memory
        assertArrayEquals(new byte[4], writeToNtag("\u00e9".repeat(5) + "a".repeat(878), 3)[0xE2]);
        assertArrayEquals(mark, writeToNtag("a".repeat(884), 4)[0xE1]); // the mark in the last user page
    }

    @Test
    public void aMifareCardShowsItsApplicationIdsWithTheSoundSetFromTheScreen() throws Exception {
        String sound = AppFiles.INSTANCE.getAssetsFolder().child("scan2.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        click(activity, "toMifare");
        click(activity, "newSound");
        lay(mifareClassic(new byte[]{0x5A, 0x10, 0x20, 0x30}, false, 0x03E1, 0x4810), null);
        assertEquals("[0, 993, 18448]", text(view(activity, "appIds"))); // word 0 of the directory, then sectors 1 and 2
        assertEquals(1, players.size()); // the read played one sound: the new one
        assertEquals(DataSource.toDataSource(sound), players.get(0).getDataSource());
    }

    @Test
    public void aMifare4kCardShowsTheApplicationIdsOfItsSecondDirectory() throws Exception {
        click(activity, "toMifare");
        lay(mifareClassic(new byte[]{0x5A, 0x10, 0x20, 0x40}, true, 0x03E1), null);
        assertEquals("[0, 993]", text(view(activity, "appIds"))); // word 0, then sector 17
    }

    /**
     * The tag's side of the NFC technologies: an NTAG216's memory and its commands (data sheet:
     * GET_VERSION 0x60, READ 0x30 of four pages, WRITE 0xA2 of one page, PWD_AUTH 0x1B).
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class ShadowTagTechnology {
        @RealObject
        Object real;
        private boolean connected;

        @Implementation
        protected void connect() {
            connected = true;
        }

        @Implementation
        protected void close() {
            connected = false;
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected byte[] transceive(byte[] data, boolean raw) throws TagLostException {
            byte[][] pages = ntagPages.get(Arrays.toString(((android.nfc.tech.TagTechnology) real).getTag().getId()));
            switch (data[0]) {
                case 0x60:
                    return new byte[]{0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x13, 0x03};
                case 0x30: {
                    byte[] out = new byte[16];
                    for (int i = 0; i < 4; i++) {
                        System.arraycopy(pages[((data[1] & 0xFF) + i) % pages.length], 0, out, i * 4, 4);
                    }
                    return out;
                }
                case (byte) 0xA2:
                    pages[data[1] & 0xFF] = Arrays.copyOfRange(data, 2, 6);
                    return new byte[]{0x0A};
                case 0x1B:
                    if (!Arrays.equals(Arrays.copyOfRange(data, 1, 5), pages[0xE5])) {
                        throw new TagLostException(); // the tag halts at a wrong password
                    }
                    return Arrays.copyOf(pages[0xE6], 2);
                default:
                    return new byte[]{0x00};
            }
        }
    }

    /** A MIFARE Classic card's blocks; its directory sector opens with the MAD key A, the first key the reader tries. */
    @Implements(MifareClassic.class)
    public static class ShadowMifareClassic extends ShadowTagTechnology {
        @Implementation
        protected boolean authenticateSectorWithKeyA(int sector, byte[] key) {
            return Arrays.equals(key, MifareClassic.KEY_MIFARE_APPLICATION_DIRECTORY);
        }

        @Implementation
        protected byte[] readBlock(int block) {
            return classicBlocks.get(Arrays.toString(((MifareClassic) real).getTag().getId()))[block];
        }
    }

    @Implements(Ndef.class)
    public static class ShadowNdef extends ShadowTagTechnology {
        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            written.put(Arrays.toString(((Ndef) real).getTag().getId()), message);
        }
    }
}
