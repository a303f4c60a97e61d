/*
 * Builds a BitSet from the set bits of a long, lowest bit first, so 0x06 gives {1, 2}.
 */
package com.obrolio.android.ndef.mifare;

import java.util.BitSet;

public class BitSetUtil {
	public static BitSet toBitSet(long value)
	{
		BitSet bits = new BitSet();
		int index = 0;
		while (value != 0L)
		{
			if (value % 2L != 0)
			{
				bits.set(index);
			}
			++index;
			value = value >>> 1;
		}
		return bits;
	}
}
