/*
 * Reads a MIFARE Classic card through a SectorReader, caching up to 40 MifareSector objects
 * created on first request. MAD tables load on demand: v1 comes from blocks 1 and 2 of sector 0
 * unless its trailer reports NoMAD, and v2 from blocks 0 to 2 of sector 16 only when sector 0
 * reports Version2. findSectorsFor and listApplicationIds both load the tables first and then
 * combine their words.
 */
package com.obrolio.android.ndef.mifare;

import com.obrolio.android.ndef.mifare.exception.AuthException;
import com.obrolio.android.ndef.mifare.exception.ReadException;

import java.util.ArrayList;
import java.util.List;

public class MifareCardReader {
	private MifareSector[] sectors;

	private MadV1Table mad1;
	private MadV2Table mad2;

	private SectorReader reader;

	private Marker token;
	private int lastSector;

	public MifareCardReader(SectorReader reader) {
		this.reader = reader;
		token = null;
		reset();
	}
	
	/**
	 * MifareSector.loadBlock authenticates and reads only when this differs from its sector index;
	 * reset sets it to -1.
	 */
	public int getLastSector() { return lastSector; }
	
	public SectorReader getReader() {
		return this.reader;
	}

	/**
	 * Indexes 0 to 39 are valid; later calls return the same object, keeping its cached blocks.
	 */
	public MifareSector getSector(int index) {
		MifareSector result = sectors[index];
		if (result == null) {
			result = createSector(index);
			sectors[index] = result;
		}
		return result;
	}

	/**
	 * MAD v1 indexes come first, then v2; v2 indexes are shifted by 16 so they give sector
	 * numbers from 17.
	 */
	public int[] findSectorsFor(int requiredAppId) throws AuthException, ReadException {
		int[] madIds1 = null;
		loadMad1();
		if (mad1 != null) {
			madIds1 = mad1.indexesOf(requiredAppId);
		}
		
		int[] madIds2 = null;
		loadMad2();
		if (mad2 != null) {
			madIds2 = mad2.indexesOf(requiredAppId);
		}
		
		int count = 0;
		if (madIds1 != null) {
			count += madIds1.length;
		}
		if (madIds2 != null) {
			count += madIds2.length;
		}
		
		int[] all = new int[count];
		int index = 0;
		if (madIds1 != null) {
			for (int i = 0; i < madIds1.length; ++i) {
				all[index] = madIds1[i];
				++index;
			}
		}
		if (madIds2 != null) {
			for (int i = 0; i < madIds2.length; ++i) {
				// Example: an id at MAD v1 slot 3 and at MAD v2 slot 2 gives {3, 18}.
				all[index] = madIds2[i] + 16;
				++index;
			}
		}
		
		return all;
	
	}

	private void loadMad1() throws AuthException, ReadException {
		if (mad1 != null) {
			return;
		}
		MifareSector sector0 = getSector(0);
		// A null table is retried on each call, but sector 0 caches its access conditions, so the
		// trailer is not read again.
		if (sector0.getAccessConditions().madVersion == SectorAccess.MadVersion.NoMAD) {
			return;
		}
		byte[] sectorA = sector0.getBlock(1);
		byte[] sectorB = sector0.getBlock(2);

		mad1 = new MadV1Table(sectorA, sectorB);
	}

	private void loadMad2() throws AuthException, ReadException {
		if (mad2 != null) {
			return;
		}
		MifareSector sector0 = getSector(0);
		if (sector0.getAccessConditions().madVersion != SectorAccess.MadVersion.Version2) {
			return;
		}

		MifareSector sector16 = getSector(16);
		byte[] sectorA = sector16.getBlock(0);
		byte[] sectorB = sector16.getBlock(1);
		byte[] sectorC = sector16.getBlock(2);
		mad2 = new MadV2Table(sectorA, sectorB, sectorC);
	}

	private MifareSector createSector(int index) {
		return new MifareSector(this, index);
	}

	private void reset() {
		sectors = new MifareSector[40];
		mad1 = null;
		mad2 = null;
		lastSector = -1;
	}

	public int[] listApplicationIds() throws AuthException, ReadException {
		// make sure that sector 0 is loaded
		loadMad1();
		loadMad2();
		int[] mad1Words = new int[0];
		int[] mad2Words = new int[0];

		if (mad1 != null) {
			mad1Words = mad1.getWords();
		}
		if (mad2 != null) {
			mad2Words = mad2.getWords();
		}
		
		// Word 0 of each table is always 0, so 0 is in the result whenever a table was loaded.
		int[] allWords = new int[mad1Words.length + mad2Words.length];
		System.arraycopy(mad1Words, 0, allWords, 0, mad1Words.length);
		System.arraycopy(mad2Words, 0, allWords, mad1Words.length, mad2Words.length);
		
		List<Integer> resultList = new ArrayList<Integer>();
		for (int i=0; i<allWords.length; ++i) {
			int aid = allWords[i];
			// Duplicates keep their first position, so mad1 words {0, 769, 769, 0, ...} give {0,
			// 769}.
			if (!resultList.contains(aid)) {
				resultList.add(aid);
			}
		}
		
		int[] result = new int[resultList.size()];
		for (int i = 0; i < resultList.size(); ++i) {
			result[i] = resultList.get(i);
		}
		return result;
	}
}
