/*
 * Represents one sector of the card, fetching blocks through the owning MifareCardReader's
 * SectorReader and caching each as a DataBlock. Sectors 0 to 31 have 4 blocks and sectors from 32
 * on have 16; the last block is the trailer, and the access conditions are decoded from it once.
 */
package com.obrolio.android.ndef.mifare;

import com.obrolio.android.ndef.mifare.exception.AuthException;
import com.obrolio.android.ndef.mifare.exception.ReadException;

public class MifareSector {
	private MifareCardReader card;
	private int index;
	private DataBlock[] blocks;
	private SectorAccess accessConditions;
	
	public MifareSector(MifareCardReader card, int index) {
		this.card = card;
		this.index = index;
		this.blocks = new DataBlock[getBlockCount()];
		this.accessConditions = null;
	}

	public SectorAccess getAccessConditions() throws AuthException, ReadException {
		if (accessConditions == null) {
			accessConditions = AccessBitsDecoder.parseAccessBits(getBlock(getTrailerIndex()));
		}
		return accessConditions;
	}
	
	public void writeKeyA(byte[] key)throws AuthException, ReadException{
		DataBlock b = loadBlock(getTrailerIndex());
		// Overwrites bytes 0 to 5 of the cached trailer, so key needs at least six bytes.
		for (int i=0; i<6; ++i) {
			b.setByte(i, key[i]);
		}
	}
	
	public void writeKeyB(byte[] key)throws AuthException, ReadException{
		DataBlock b = loadBlock(getTrailerIndex());
		for (int i=0; i<6; ++i) {
			// Bytes 10 to 15 of the trailer receive the key.
			b.setByte(10 + i, key[i]);
		}
	}

	public int getBlockCount() {
		int blocksPerSector = 4;
		// Example: sector 5 gives 4 blocks and trailer 3, while sector 32 gives 16 blocks and
		// trailer 15.
		if (index >= 32) {
			blocksPerSector = 16;
		}
		return blocksPerSector;
	}

	public byte[] getBlock(int index) throws AuthException, ReadException {
		DataBlock b = loadBlock(index);
		if (b == null) {
			return null;
		}
		return b.getData();
	}

	private DataBlock loadBlock(int blockIndex) throws AuthException, ReadException {
		DataBlock b = blocks[blockIndex];
		if (b != null) {
			return b;
		}

		if (card.getLastSector() != this.index) {
			// Key A is always used; a failed login throws AuthException and a null read throws
			// ReadException, so nothing is cached on failure.
			boolean auth = card.getReader().authenticate(this.index, SectorReader.KeyType.KeyA);
			if (!auth) {
				throw new AuthException(String.format("Unable to login in sector {0} with key A", this.index));
			}

			byte[] rb = card.getReader().readBlock(this.index, blockIndex);
			if (rb == null) {
				throw new ReadException(String.format("Unable to read from sector {0}, block {1}", this.index, blockIndex));
			}

			b = new DataBlock(blockIndex, rb, blockIndex == getTrailerIndex());
			blocks[blockIndex] = b;
		}
		return b;
	}

	private int getTrailerIndex() {
		return getBlockCount() - 1;
	}
}
