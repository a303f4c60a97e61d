/*
 * Converts bytes to lowercase hexadecimal text and hexadecimal text back to bytes, writing the
 * result to an OutputStream and returning the number of bytes written. The constructor fills
 * DECODE_TABLE from HEX_DIGITS. Both decode methods accept upper- or lowercase digits and skip
 * spaces, tabs, CR and LF around the digits.
 */
package com.obrolio.utils.hex;

import java.io.IOException;
import java.io.OutputStream;

public class BaseHexCodec implements HexCodec
{
    protected final byte[] HEX_DIGITS = { (byte)'0', (byte)'1', (byte)'2',
            (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7', (byte)'8',
            (byte)'9', (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e',
            (byte)'f'};

    /**
     * Indexed by character code. It is filled by initTables, so every character other than a hex
     * digit keeps the default 0.
     */
    protected final byte[] DECODE_TABLE = new byte[128];

    public BaseHexCodec()
    {
        initTables();
    }

    protected void initTables()
    {
        for (int i = 0; i < HEX_DIGITS.length; i++) {
            // Maps each digit character to its value, for example '7' to 7 and 'c' to 12.
            DECODE_TABLE[HEX_DIGITS[i]] = (byte)i;
        }

        // Uppercase letters copy their lowercase values, so 'C' also decodes to 12.
        DECODE_TABLE['A'] = DECODE_TABLE['a'];
        DECODE_TABLE['B'] = DECODE_TABLE['b'];
        DECODE_TABLE['C'] = DECODE_TABLE['c'];
        DECODE_TABLE['D'] = DECODE_TABLE['d'];
        DECODE_TABLE['E'] = DECODE_TABLE['e'];
        DECODE_TABLE['F'] = DECODE_TABLE['f'];
    }

    @Override
    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        for (int i = off; i < (off + length); i++) {
            // Masking with 0xff turns a negative byte into 0 to 255, for example -85 into 171, so
            // the shifts below index within 0 to 15.
            int v = data[i] & 0xff;

            // High nibble first: 171 >>> 4 = 10 gives 'a', and 171 & 0xf = 11 gives 'b', so the
            // byte becomes "ab".
            out.write(HEX_DIGITS[(v >>> 4)]);
            out.write(HEX_DIGITS[v & 0xf]);
        }

        return length * 2;
    }

    @Override
    public int decode(byte[] data, int off, int length, OutputStream out) throws IOException {
        int end = off + length;

        // Trailing whitespace is trimmed first, so the loop never starts a digit pair with only
        // whitespace left.
        while (end > off && isWhitespace((char)data[end - 1])) {
            end--;
        }

        int outLen = 0;

        while (off < end) {
            while (off < end && isWhitespace((char)data[off])) {
                off++;
            }

            byte v1 = DECODE_TABLE[data[off++]];

            while (off < end && isWhitespace((char)data[off])) {
                off++;
            }

            byte v2 = DECODE_TABLE[data[off++]];

            // Rebuilds the byte from the pair, for example "ab" → (10 << 4) | 11 = 171.
            // OutputStream.write keeps the low 8 bits.
            out.write((v1 << 4) | v2);

            outLen++;
        }

        return outLen;
    }

    @Override
    public int decodeString(String data, OutputStream out) throws IOException {
        int length = data.length();

        // Same trimming and pairing as the byte-array decode, reading characters from the String
        // instead.
        while (length > 0 && isWhitespace(data.charAt(length - 1))) {
            length--;
        }

        int outLen = 0;
        int i = 0;

        while (i < length) {
            while (i < length && isWhitespace(data.charAt(i))) {
                i++;
            }

            byte v1 = DECODE_TABLE[data.charAt(i++)];

            while (i < length && isWhitespace(data.charAt(i))) {
                i++;
            }

            byte v2 = DECODE_TABLE[data.charAt(i++)];

            out.write((v1 << 4) | v2);

            outLen++;
        }

        return outLen;
    }

    private boolean isWhitespace(char c)
    {
        return c == '\n' || c == '\r' || c == '\t' || c == ' ';
    }
}
