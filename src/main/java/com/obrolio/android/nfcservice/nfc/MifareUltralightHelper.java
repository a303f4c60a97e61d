/*
 * Drives a MIFARE Ultralight tag with raw commands to read and write plain text across its user
 * pages and to set or clear page-based password protection. Each public entry point takes the Tag
 * from the intent's EXTRA_TAG, closes and reconnects it, runs its command sequence and closes it
 * again. The password and PACK are read from preferences on every call. Setting protection and
 * writing text both first check the fourth byte of page 0xe3 and authenticate with those values
 * when it is zero. Text is stored four bytes per page from page 4 and is ended by 0xFE filler
 * bytes, which readText uses as its stop mark.
 */
package com.obrolio.android.nfcservice.nfc;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.util.Log;

import com.obrolio.android.nfcservice.feedback.PasswordAction;
import com.obrolio.android.nfcservice.feedback.TagResult;
import com.obrolio.android.nfcservice.util.ByteArrayCombiner;
import com.obrolio.utils.AgPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MifareUltralightHelper {

    /**
     * The NTAG password (4 bytes) and its acknowledge (PACK, 2 bytes) are secrets: they come from
     * the settings PREF_KEY_NFC_PASSWORD and PREF_KEY_NFC_PACK.
     */
    static byte[] password() {
        // Read again on each call, so a changed setting applies to the next tag operation;
        // getBytes uses the platform default charset.
        return AgPreferences.getString("PREF_KEY_NFC_PASSWORD", "").getBytes();
    }

    static byte[] pack() {
        return AgPreferences.getString("PREF_KEY_NFC_PACK", "").getBytes();
    }

    /**
     * Password bytes come first, then PACK bytes; authenticate uses only the first four bytes of
     * the block as the password.
     */
    public static byte[] buildPasswordBlock() {
        return ByteArrayCombiner.combine(password(), pack());
    }

    /**
     * Returns null when the intent carries no tag; MifareUltralight.get also returns null for a
     * tag without that technology.
     */
    private static MifareUltralight getUltralight(Intent intent) {
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return null;
        }
        return MifareUltralight.get(tag);
    }

    /**
     * Runs setAuthConfig with the settings password for SET, or with the reset values for REMOVE,
     * and closes the connection. An IOException at any step gives EXCEPTION. If the tag is not
     * connected after connect, nothing is written and SUCCESS is returned.
     */
    public static TagResult applyPasswordAction(Intent intent, PasswordAction action) {
        MifareUltralight ultralight = getUltralight(intent);
        TagResult result = TagResult.SUCCESS;
        // authenticate and writeAccessPage both index pack[0] and pack[1], so a PACK shorter than
        // two bytes is rejected before any command is sent.
        if (pack().length < 2 || buildPasswordBlock() == null) {
            return TagResult.INVALID_PASSWORD;   // no password/PACK in the settings to protect or open with
        }

        try {
            // Closing first drops any connection left open by an earlier call, so connect starts a
            // fresh link.
            ultralight.close();
            ultralight.connect();
            if (ultralight.isConnected()) {
                switch (action) {
                    case SET:
                        // SET passes 0x0 as the fourth byte of page 0xe3, so later reads of that
                        // page find zero and authenticate first; REMOVE passes 0xFF instead.
                        result = setAuthConfig(ultralight, buildPasswordBlock(), pack(), (byte) 0x0, (byte) 0x80);
                        break;
                    case REMOVE:
                        result = setAuthConfig(ultralight, DefaultPasswords.resetPassword, DefaultPasswords.resetPack, (byte) 0xFF, (byte) 0x00);
                        break;
                }
            }
            ultralight.close();
        } catch (IOException e) {
            e.printStackTrace();
            result = TagResult.EXCEPTION;
        }
        return result;
    }

    /**
     * Reads page 0xe3 and authenticates with the settings password if its fourth byte is zero. It
     * then writes the PACK page, the password page and, last, page 0xe3, with the auth byte as its
     * fourth byte. Each write returns the incoming result on ACK, so an earlier WRITE_FAILED
     * survives later successful writes, yet all three writes are still sent.
     */
    private static TagResult setAuthConfig(MifareUltralight ultralight, byte[] password, byte[] pack, byte auth, byte byte6) throws IOException {
        TagResult result = TagResult.SUCCESS;
        byte[] lastPage = readPage(ultralight);
        if (lastPage[3] == 0x0) {
            Log.i("", "Authentication is enabled");
            // Opening always uses the settings password, even for REMOVE, since that is the
            // password a SET stored on the tag.
            result = authenticate(ultralight, result, buildPasswordBlock(), MifareUltralightHelper.pack());
            if (result != TagResult.SUCCESS) {
                return result;
            }
        }
        result = writeAccessPage(ultralight, result, pack);
        result = writeConfigPage(ultralight, result, password);
        return writeLastPage(ultralight, result, lastPage, auth);
    }

    /**
     * Sends PWD_AUTH with the first four password bytes and compares the first two reply bytes
     * with the expected PACK. A match, or a reply shorter than two bytes, returns currentResult
     * unchanged. A mismatch gives NO_AUTHENTICATION, a lost tag gives INVALID_PASSWORD and any
     * other IOException gives EXCEPTION.
     */
    public static TagResult authenticate(MifareUltralight ultralight, TagResult currentResult, byte[] password, byte[] pack) {
        try {
            byte[] response = ultralight.transceive(new byte[]{
                    (byte) 0x1b,        // PWD_AUTH
                    password[0],        // byte 0 of password
                    password[1],        // byte 1 of password
                    password[2],
                    password[3]
            });
            if (response.length >= 2) {
                byte[] authResult = Arrays.copyOf(response, 2);
                if (pack[0] == authResult[0] && pack[1] == authResult[1]) {
                    return currentResult;
                } else {
                    return TagResult.NO_AUTHENTICATION;
                }
            }
        } catch (TagLostException e) {
            e.printStackTrace();
            return TagResult.INVALID_PASSWORD;
        } catch (IOException e) {
            e.printStackTrace();
            return TagResult.EXCEPTION;
        }
        return currentResult;
    }

    /**
     * A MifareUltralight READ returns 16 bytes, four pages from the address; callers use only the
     * first page's four bytes.
     */
    private static byte[] readPage(MifareUltralight ultralight) throws IOException {
        return ultralight.transceive(new byte[]{
                (byte) 0x30,         // READ command
                (byte) 0xe3          // page address: CFG0, AUTH0 in its last byte
        });
    }

    /**
     * Any nonzero static lock byte counts as locked, and writeText then refuses with
     * NOT_WRITEABLE.
     */
    private static boolean isLocked(MifareUltralight ultralight) throws IOException {
        byte[] pages = ultralight.transceive(new byte[]{
                (byte) 0x30,         // READ command
                (byte) 0x02          // page address: static lock bytes in bytes 2 and 3
        });
        return pages[2] != 0 || pages[3] != 0;
    }

    private static byte[] readVersion(MifareUltralight ultralight) throws IOException {
        return ultralight.transceive(new byte[]{
                0x60   // READ VERSION
        });
    }

    /**
     * setAuthConfig passes the PACK here: its first two bytes go to page 0xe6, followed by two
     * zero bytes.
     */
    private static TagResult writeAccessPage(MifareUltralight ultralight, TagResult currentResult, byte[] password) throws IOException {
        byte[] bytes = ultralight.transceive(new byte[]{
                (byte) 0xa2,         // WRITE command
                (byte) 0xe6,         // page address
                password[0],
                password[1],
                0,
                0
        });
        if (bytes[0] == 0xa) {    // ACK
            return currentResult;
        } else {
            return TagResult.WRITE_FAILED;
        }
    }

    /**
     * Writes all four bytes of the given password to page 0xe5.
     */
    private static TagResult writeConfigPage(MifareUltralight ultralight, TagResult currentResult, byte[] password) throws IOException {
        byte[] bytes = ultralight.transceive(new byte[]{
                (byte) 0xa2,         // WRITE command
                (byte) 0xe5,         // page address
                password[0],
                password[1],
                password[2],
                password[3]
        });
        if (bytes[0] == 0xa) {    // ACK
            return currentResult;
        } else {
            return TagResult.WRITE_FAILED;
        }
    }

    /**
     * The first three bytes come from the earlier read of page 0xe3, so only the fourth byte
     * changes.
     */
    private static TagResult writeLastPage(MifareUltralight ultralight, TagResult currentResult, byte[] lastPage, byte byte6) throws IOException {
        byte[] bytes = ultralight.transceive(new byte[]{
                (byte) 0xa2,         // WRITE command
                (byte) 0xe3,         // page address
                lastPage[0],         // just write back what was read
                lastPage[1],
                lastPage[2],
                byte6
        });
        if (bytes[0] == 0xa) {     // ACK
            return currentResult;
        } else {
            return TagResult.WRITE_FAILED;
        }
    }

    /**
     * True only when connected and the fourth byte of page 0xe3 is zero, the same test
     * setAuthConfig uses before authenticating; a read failure gives false.
     */
    private static boolean isAuthDisabled(MifareUltralight ultralight) {
        try {
            if (ultralight.isConnected()) {
                byte[] lastPage = readPage(ultralight);
                return lastPage[3] == 0x0;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Wraps isAuthDisabled in its own connection and returns false on any IOException while
     * connecting or closing.
     */
    public static boolean checkAuthDisabled(Intent intent) {
        MifareUltralight ultralight = getUltralight(intent);
        try {
            ultralight.close();
            ultralight.connect();
            boolean isAuthDisabled = isAuthDisabled(ultralight);
            ultralight.close();
            return isAuthDisabled;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only for a tag Android reports as TYPE_ULTRALIGHT_C whose READ VERSION reply has 0x04
     * in bytes 1 and 2 and 0x13 in byte 6. A missing tag or any other tag gives false. An
     * IOException from connect or from the version read reaches the caller.
     */
    public static boolean isNdefFormatted(Intent intent) throws IOException {

        MifareUltralight ultralight = getUltralight(intent);
        if (ultralight == null) {
            return false;
        }
        if (ultralight.getType() != MifareUltralight.TYPE_ULTRALIGHT_C) {
            return false;
        }

        ultralight.close();
        ultralight.connect();

        byte[] versionResult = readVersion(ultralight);
        if (!(versionResult[1] == 0x04 &&    // NXP
                versionResult[2] == 0x04 &&
                versionResult[6] == 0x13)) {
            ultralight.close();
            return false;
        }

        ultralight.close();
        return true;
    }

    /**
     * Writes the text as raw bytes, four per page from page 4, and pads with 0xFE so readText can
     * find the end. It authenticates when the fourth byte of page 0xe3 is zero, and refuses locked
     * tags and text longer than 888 bytes. A non-ACK reply or an IOException gives WRITE_FAILED.
     * If authentication fails, nothing is written and that result is returned.
     */
    public static TagResult writeText(Intent intent, String text) {
        TagResult currentResult = TagResult.SUCCESS;
        MifareUltralight ultralight = getUltralight(intent);

        try {
            ultralight.close();
            ultralight.connect();

            if (ultralight.isConnected()) {
                if (isAuthDisabled(ultralight)) {
                    currentResult = authenticate(ultralight, currentResult, buildPasswordBlock(), pack());
                }

                if (currentResult == TagResult.SUCCESS) {
                    if (isLocked(ultralight)) {
                        currentResult = TagResult.NOT_WRITEABLE;
                        ultralight.close();
                        return currentResult;
                    }

                    // 888 bytes is the room in pages 4 through 0xe1, the last page the loop below
                    // writes: 222 pages of 4 bytes each.
                    if (text.getBytes().length > 888) {
                        currentResult = TagResult.WRITE_CONTENT_TOO_LONG;
                        ultralight.close();
                        return currentResult;
                    }

                    List<byte[]> chunks = splitIntoChunks(text.getBytes(), 4);

                    // Empty text gives no chunks, so one empty chunk is added; the next check adds
                    // a second, and pages 4 and 5 are both written as 0xFE.
                    if (text.length() == 0) {
                        chunks.add(new byte[]{});
                    }

                    // A full last chunk leaves no room for a 0xFE marker, so an extra all-0xFE
                    // page is queued. For "abcd", page 4 holds the text and page 5 four 0xFE
                    // bytes. For "hello", page 5 holds 'o' and three 0xFE bytes, and nothing is
                    // added.
                    if (text.length() <= 884) {
                        if (chunks.size() > 0) {
                            byte[] lastMessageChunk = chunks.get(chunks.size() - 1);
                            if ((lastMessageChunk.length % 4) == 0) {
                                chunks.add(new byte[]{});
                            }
                        }
                    }

                    int lastUsedPage = 4;

                    byte[] response = null;
                    for (byte[] chunk : chunks) {
                        // Pages from 0xe2 up are never written, so the loop stops there even if
                        // chunks remain.
                        if (lastUsedPage >= Integer.parseInt("e2", 16)) {
                            break;
                        }
                        // Missing bytes of a short or empty chunk are filled with 0xFE, the end
                        // marker readText stops at.
                        response = ultralight.transceive(new byte[]{
                                (byte) 0xa2,         // WRITE command
                                (byte) lastUsedPage,
                                chunk.length >= 1 ? chunk[0] : (byte) 0xfe,
                                chunk.length >= 2 ? chunk[1] : (byte) 0xfe,
                                chunk.length >= 3 ? chunk[2] : (byte) 0xfe,
                                chunk.length >= 4 ? chunk[3] : (byte) 0xfe
                        });
                        lastUsedPage = lastUsedPage + 1;
                        // On a non-ACK the method returns at once, and the pages already written
                        // stay as they are.
                        if (response[0] != 0xa) {
                            ultralight.close();
                            return TagResult.WRITE_FAILED;
                        }
                    }
                }
                ultralight.close();
            }
            return currentResult;
        } catch (IOException e) {
            e.printStackTrace();
            return TagResult.WRITE_FAILED;
        }
    }

    /**
     * Reads 16 bytes at a time from page 4, copies bytes up to the first 0xFE and decodes them as
     * UTF-8. Returns null if the connection does not come up; an IOException reaches the caller.
     */
    public static String readText(Intent intent) throws IOException {
        MifareUltralight ultralight = getUltralight(intent);

        ByteArrayOutputStream textBytes = new ByteArrayOutputStream();
        ultralight.close();
        ultralight.connect();
        if (ultralight.isConnected()) {
            byte[] response = null;
            // the page address is kept within byte range
            for (int address = 0x4; address < Integer.parseInt("e2", 16); address = (byte) (address + 4)) {
                response = ultralight.transceive(new byte[]{
                        (byte) 0x30,         // READ COMMAND
                        (byte) address,
                });

                // Set when a 0xFE marker is met, which ends both loops.
                boolean wasNull = false;
                for (int i = 0; i < response.length; i++) {
                    if (response[i] == (byte) 0xFE) {
                        wasNull = true;
                        break;
                    }
                    
                    // BigInteger with signum 1 reads the address byte as unsigned, so 0xE0 gives
                    // 224; from that block on, only the first eight bytes (two pages) are kept.
                    if (Integer.parseInt(new BigInteger(1, new byte[]{(byte) address}).toString()) >=224 && i == 8) {
                        break;
                    }

                    textBytes.write(response[i]);
                }
                
                // Reading also stops after the block at unsigned address 221 or above, even when
                // no marker was found.
                if (wasNull || Integer.parseInt(new BigInteger(1, new byte[]{(byte) address}).toString()) >= 221) {
                    break;
                }
            }

            byte[] message = textBytes.toByteArray();
            String text = new String(message, StandardCharsets.UTF_8);
            textBytes.close();
            ultralight.close();
            return text;
        }
        return null;
    }

    /**
     * Cuts the array into consecutive pieces of maxChunkSize bytes, with a shorter last piece: 5
     * bytes at size 4 give pieces of 4 and 1. An empty array gives an empty list.
     */
    private static List<byte[]> splitIntoChunks(byte[] array, int maxChunkSize) {
        List<byte[]> result = new ArrayList<byte[]>();

        int start = 0;
        while (start < array.length) {
            int end = Math.min(array.length, start + maxChunkSize);
            result.add(Arrays.copyOfRange(array, start, end));
            start += maxChunkSize;
        }

        return result;
    }

    /**
     * Password and PACK that a REMOVE action writes in place of the settings values.
     */
    static class DefaultPasswords {
        static final byte[] resetPassword = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
        static final byte[] resetPack = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    }
}
