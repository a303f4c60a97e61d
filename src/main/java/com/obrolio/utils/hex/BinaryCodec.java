package com.obrolio.utils.hex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Static helpers around one shared BaseHexCodec that collect the codec's output into a new byte
 * array.
 */
public class BinaryCodec
{
    /**
     * The codec's tables are filled in its constructor and only read afterwards, so calls through
     * this shared instance write no codec state.
     */
    private static final HexCodec ENCODER = new BaseHexCodec();

    /**
     * encode the input data producing a Hex encoded byte array.
     *
     * @param data the raw bytes to encode
     * @return a byte array containing the Hex encoded data.
     */
    public static byte[] encode(byte[] data) {
        // Example: {0x1F, (byte)0xA0} encodes to the ASCII bytes "1fa0".
        return encode(data, 0, data.length);
    }

    /**
     * encode the input data producing a Hex encoded byte array.
     *
     * @param data the raw bytes to encode
     * @param off start position within data
     * @param length the number of bytes to encode
     * @return a byte array containing the Hex encoded data.
     */
    public static byte[] encode(byte[] data, int off, int length) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            ENCODER.encode(data, off, length, bOut);
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw on write. This catch exists only because
            // HexCodec declares IOException.
            throw new RuntimeException("exception encoding Hex string: " + e);
        }
        return bOut.toByteArray();
    }

    /**
     * Decodes the Hex encoded byte data,
     * whitespace characters will be ignored.
     *
     * @param data the Hex encoded bytes
     * @return a byte array containing the decoded data.
     */
    public static byte[] decode(byte[] data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            ENCODER.decode(data, 0, data.length, bOut);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding Hex string: " + e);
        }
        return bOut.toByteArray();
    }

    /**
     * decode the Hex encoded String data,
     * whitespace characters will be ignored.
     *
     * @param data the Hex encoded String
     * @return a byte array containing the decoded data.
     */
    public static byte[] decodeString(String data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        try {
            ENCODER.decodeString(data, bOut);
        } catch (IOException e) {
            throw new RuntimeException("exception decoding Hex string: " + e);
        }
        return bOut.toByteArray();
    }
}
