/*
 * Builds MAD v1 directory blocks in which each sector's application id takes two bytes, low byte
 * first, and checks that indexesOf returns every sector carrying an id. 0xE1 is negative as a Java
 * byte, so a signed read would not find 0x03E1.
 */
package com.obrolio.android.ndef.mifare;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MadV1TableTest {

    @Test
    public void applicationIdsAreReadUnsigned() {
        byte[] sectorA = new byte[16];
        byte[] sectorB = new byte[16];
        sectorA[2] = (byte) 0xE1; // sector 1: the NFC Forum's 0x03E1, low byte first
        sectorA[3] = 0x03;
        sectorB[0] = (byte) 0xE1; // sector 8
        sectorB[1] = 0x03;
        sectorA[4] = 0x01; // sector 2: 0x0301
        sectorA[5] = 0x03;

        MadV1Table mad = new MadV1Table(sectorA, sectorB);
        // 0x03E1 sits in sectors 1 and 8, one in each block, so both blocks must be searched.
        assertArrayEquals(new int[]{1, 8}, mad.indexesOf(0x03E1));
        assertArrayEquals(new int[]{2}, mad.indexesOf(0x0301));
    }
}
