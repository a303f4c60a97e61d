package com.obrolio.android.nfcservice.util;

public class ByteArrayCombiner {

	/**
	 * Builds a 4 byte array. Positions 1 and 2 take the next bytes of arrayNFC.
	 * Positions 0 and 3 take the byte of arrayService at that position (or its last byte
	 * if arrayService is too short) when the arrayNFC byte at that position is even,
	 * otherwise the next byte of arrayNFC.
	 *
	 * @return the combined array, or null if arrayNFC does not have 4 bytes
	 */
	public static byte[] combine(byte[] arrayNFC, byte[] arrayService) {
		// Any length other than 4, including an empty array, yields null. A null arrayNFC or an
		// empty arrayService when a service byte is needed throws.
		if (arrayNFC.length != 4) return null;

		byte[] result = new byte[4];
		// Only positions 1 and 2 advance k, so position 3 can read arrayNFC[2] while position 0
		// reads arrayNFC[0].
		int k = 0;

		for (int i = 0; i < 4; i++) {
			if (i == 0 || i == 3) {
				if (arrayNFC[i] % 2 == 0) {
					if (arrayService.length <= i) {
						result[i] = arrayService[arrayService.length - 1];
					} else {
						result[i] = arrayService[i];
					}
				} else {
					result[i] = arrayNFC[k];
				}
			} else {
				result[i] = arrayNFC[k];
				k++;
			}
		}

		return result;
	}
}
