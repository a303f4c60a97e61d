/*
 * Turns a sector trailer's access bytes 7 and 8 and its byte 9 into a SectorAccess, with a 3-bit
 * condition for each block plus the MAD version and data flag taken from byte 9.
 */
package com.obrolio.android.ndef.mifare;

import java.util.BitSet;

public class AccessBitsDecoder {
	public static SectorAccess parseAccessBits(byte[] trailerBlock) {
		// c1 (byte 6) is decoded but not used
		BitSet c1 = BitSetUtil.toBitSet(0xFF);
		// These defaults apply when trailerBlock is null: all three data blocks get 000, the
		// trailer gets {0} from c3 bit 7, and 0x69 leaves bit 7 clear, giving NoMAD with
		// dataApplicable true.
		BitSet c2 = BitSetUtil.toBitSet(0x07);
		BitSet c3 = BitSetUtil.toBitSet(0x80);
		BitSet data = BitSetUtil.toBitSet(0x69);

		if (trailerBlock != null) {
			c1 = BitSetUtil.toBitSet(trailerBlock[6]);
			c2 = BitSetUtil.toBitSet(trailerBlock[7]);
			c3 = BitSetUtil.toBitSet(trailerBlock[8]);
			data = BitSetUtil.toBitSet(trailerBlock[9]);
		}

		BitSet[] blockAccess = { new BitSet(3), new BitSet(3), new BitSet(3), new BitSet(3) };
		// For block n, bit 2 comes from c2 bit 4+n, bit 1 from c3 bit n and bit 0 from c3 bit 4+n;
		// these positions match the BitSet values in AccessCondition's table.
		blockAccess[0].set(2, c2.get(4));
		blockAccess[0].set(1, c3.get(0));
		blockAccess[0].set(0, c3.get(4));

		blockAccess[1].set(2, c2.get(5));
		blockAccess[1].set(1, c3.get(1));
		blockAccess[1].set(0, c3.get(5));

		blockAccess[2].set(2, c2.get(6));
		blockAccess[2].set(1, c3.get(2));
		blockAccess[2].set(0, c3.get(6));

		blockAccess[3].set(2, c2.get(7));
		blockAccess[3].set(1, c3.get(3));
		blockAccess[3].set(0, c3.get(7));

		SectorAccess result = new SectorAccess();

		result.blockAccess[0].applyBits(blockAccess[0]);
		result.blockAccess[1].applyBits(blockAccess[1]);
		result.blockAccess[2].applyBits(blockAccess[2]);
		result.trailerAccess.applyBits(blockAccess[3]);

		/* Determine MAD version */
		result.madVersion = SectorAccess.MadVersion.NoMAD;
		if (data.get(7)) {
			if (data.get(0)) {
				result.madVersion = SectorAccess.MadVersion.Version1;
			}
			// When bits 0 and 1 are both set this later check wins, giving Version2; bit 7 set
			// with neither leaves NoMAD.
			if (data.get(1)) {
				result.madVersion = SectorAccess.MadVersion.Version2;
			}
		}

		result.dataApplicable = data.get(6);
		return result;
	}
}
