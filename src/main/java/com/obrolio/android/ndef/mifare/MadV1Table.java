/*
 * Decodes a MAD v1 directory from two 16-byte blocks into 16 little-endian words, leaving word 0
 * as 0, and finds the slots that hold a given id; it also computes a CRC-8 over the same bytes.
 */
package com.obrolio.android.ndef.mifare;

import java.util.ArrayList;
import java.util.List;

public class MadV1Table {
	private byte[] sectorA; 
	private byte[] sectorB; 
	private int[] words; 
	
	public MadV1Table(byte[] sectorA, byte[] sectorB)
	{
		this.sectorA = sectorA;
		this.sectorB = sectorB;
		
		parseWords();
	}
	
	/**
	 * Index 0 is skipped; matches come back in ascending order, and no match gives an empty array.
	 */
	public int[] indexesOf(int appId) {
		List<Integer> resultList = new ArrayList<Integer>();
		for (int i = 1; i < words.length; ++i) {
			if (words[i] == appId) {
				resultList.add(i);
			}
		}
		int[] result = new int[resultList.size()];
		for (int i = 0; i < resultList.size(); ++i) {
			result[i] = resultList.get(i);
		}
		return result;
	}
	
	private void parseWords()
	{
		words = new int[16];
		
		int wordIndex = 1;
		// Starting at byte 2 skips bytes 0 and 1, so sectorA fills words 1 to 7 and sectorB fills
		// words 8 to 15.
		for (int i = 2; i < 16; i += 2)
		{
			// Low byte first; 0x01,0x03 gives 769.
			int word = (sectorA[i+1] & 0xFF) * 256 + (sectorA[i] & 0xFF);
			words[wordIndex] = word;
			++wordIndex;
		}
		for (int i = 0; i < 16; i += 2)
		{
			int word = (sectorB[i+1] & 0xFF) * 256 + (sectorB[i] & 0xFF);
			words[wordIndex] = word;
			++wordIndex;
		}

		// a checksum mismatch is not acted upon
		Byte c = this.computeChecksum();
		if (sectorA[0] != c)
		{
			int a = sectorA[0];
			int b = c;
		}
	}

	private Byte computeChecksum()
	{
		Byte result;

		int i;

		// CRC-8 initial value
		byte CRC = (byte)0x67;

		// Loop through Sector 0 Block 1 data
		for (i = 1; i < 16; i++) {
			CRC = crc8Step(CRC, sectorA[i]);
		}
		// Loop through Sector 0 Block 2 data
		for (i = 0; i < 16; i++) {
			CRC = crc8Step(CRC, sectorB[i]);
		}

		// Final loop with a zero input byte
		CRC = crc8Step(CRC, (byte)0);

		result = CRC;
		return (byte)result;
	}
	
	private byte crc8Step(byte CRC, byte input) {
		int i;
		int Nibble;
		byte CRCNew = CRC;
		
		// Shifts input bits in from the top bit down; whenever the bit shifted out was 1, the
		// register is XORed with 0x1D.
		for (i = 7; i >= 0; i--) {
			Nibble = CRCNew & 0x80;
			CRCNew <<= 1;
			CRCNew |= ((input >> i) & 1);
			if (Nibble != 0) {
				CRCNew ^= 0x1D;
			}
		}

		return CRCNew;
	}
	
	public int[] getWords()
	{
		return words;
	}
}
