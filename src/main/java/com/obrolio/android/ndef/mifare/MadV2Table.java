package com.obrolio.android.ndef.mifare;

import java.util.ArrayList;
import java.util.List;

/**
 * Same layout as MadV1Table, with a third block giving words 1 to 23.
 */
public class MadV2Table {
	private byte[] sectorA; 
	private byte[] sectorB; 
	private byte[] sectorC; 
	private int[] words; 
	
	public MadV2Table(byte[] s0, byte[] s1, byte[] s2)
	{
		this.sectorA = s0;
		this.sectorB = s1;
		this.sectorC = s2;
		
		parseWords();
	}
	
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
		words = new int[24];
		
		int wordIndex = 1;
		for (int i = 2; i < 16; i += 2)
		{
			// Bytes are read as unsigned, so word values are never negative.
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
		for (int i = 0; i < 16; i += 2)
		{
			int word = (sectorC[i+1] & 0xFF) * 256 + (sectorC[i] & 0xFF);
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

	/**
	 * Covers sectorA bytes 1 to 15 plus all of sectorB and sectorC, with the same polynomial and
	 * initial value as v1.
	 */
	private Byte computeChecksum()
	{
		Byte result;

		int i;

		// CRC-8 initial value
		Byte CRC = (byte)0x67;

		// Loop through Sector 16 Block 0 data
		for (i = 1; i < 16; i++) {
			// Each step unboxes CRC and boxes the result again.
			CRC = crc8Step(CRC, sectorA[i]);
		}
		// Loop through Sector 16 Block 1 data
		for (i = 0; i < 16; i++) {
			CRC = crc8Step(CRC, sectorB[i]);
		}
		// Loop through Sector 16 Block 2 data
		for (i = 0; i < 16; i++) {
			CRC = crc8Step(CRC, sectorC[i]);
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
		
		for (i = 7; i >= 0; i--) {
			Nibble = CRCNew & 0x80;
			CRCNew <<= 1;
			
			// Feeds one input bit into the register, from the most significant bit first.
			CRCNew |= (byte)((input >> i) & 1);
			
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
