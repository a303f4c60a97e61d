/*
 * Decodes sector trailers built from four bytes, the access-condition bytes 6 to 8 and the general
 * purpose byte 9, and checks the resulting rules for data blocks and trailer and the MAD version.
 */
package com.obrolio.android.ndef.mifare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obrolio.android.ndef.mifare.AccessCondition.AccessRule;

import org.junit.Test;

public class AccessBitsDecoderTest {

    private static byte[] trailer(int b6, int b7, int b8, int b9) {
        // A trailer block is 16 bytes; everything but bytes 6 to 9 stays zero.
        byte[] block = new byte[16];
        block[6] = (byte) b6;
        block[7] = (byte) b7;
        block[8] = (byte) b8;
        block[9] = (byte) b9;
        return block;
    }

    @Test
    public void decodesTransportAndMadTrailers() {
        // With general purpose byte 0x69 no MAD is flagged, and the data-block rules still apply.
        SectorAccess transport = AccessBitsDecoder.parseAccessBits(trailer(0xFF, 0x07, 0x80, 0x69));
        assertEquals(AccessRule.KeyAOrB, transport.blockAccess[0].blockAccess1);
        assertEquals(AccessRule.Never, transport.trailerAccess.blockAccess1);
        assertEquals(AccessRule.KeyAOrB, transport.trailerAccess.trailerAccess);
        assertEquals(SectorAccess.MadVersion.NoMAD, transport.madVersion);
        assertTrue(transport.dataApplicable);

        // The same access bytes give MAD version 1 with byte 9 at 0xC1 and version 2 with 0xC2, so
        // that byte alone chooses the version.
        SectorAccess mad = AccessBitsDecoder.parseAccessBits(trailer(0x78, 0x77, 0x88, 0xC1));
        assertEquals(AccessRule.KeyB, mad.blockAccess[2].blockAccess1);
        assertEquals(AccessRule.Never, mad.blockAccess[2].blockAccess2);
        assertEquals(AccessRule.KeyB, mad.trailerAccess.blockAccess0);
        assertEquals(SectorAccess.MadVersion.Version1, mad.madVersion);
        assertEquals(SectorAccess.MadVersion.Version2, AccessBitsDecoder.parseAccessBits(trailer(0x78, 0x77, 0x88, 0xC2)).madVersion);
    }
}
