/*
 * Formats bytes as lowercase hex, two digits per byte, so {0x0A, 0xFF} gives "0aff" and an empty
 * array gives "".
 */
package com.obrolio.android.ndef.mifare;

public class HexUtil {
	public static String toHex(byte[] bytes) {
		byte[] HEX_CHAR_TABLE = { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a',
				(byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

		StringBuilder builder = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < bytes.length; ++i) {
			byte b = bytes[i];
			// Masking with 0xFF keeps negative bytes in 0..255, so both table indexes stay in
			// 0..15.
			int c1 = b & 0xFF;
			int c2 = c1 >> 4;
			int c3 = c1 & 15;

			char c4 = (char) HEX_CHAR_TABLE[c2];
			char c6 = (char) HEX_CHAR_TABLE[c3];
			builder.append(c4);
			builder.append(c6);
		}

		return builder.toString();
	}
}
