package com.obrolio.utils.hex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts between raw bytes and hexadecimal text written to an OutputStream. Each input byte
 * becomes two hex characters, so encoding n bytes produces 2n output bytes.
 */
public interface HexCodec
{
    /**
     * encode the input data producing a Hex output stream.
     *
     * @param data      Raw byte data.
     * @param off       Start position within data.
     * @param length    The number of bytes to encode.
     * @param out       OutputStream for the encoded data.
     *
     * @return the number of bytes produced.
     */
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    /**
     * decode the Hex encoded input data producing a bytes output stream,
     * whitespace characters will be ignored.
     *
     * @param data      Hex encoded byte data.
     * @param off       Start position within data.
     * @param length    The number of bytes to decode.
     * @param out       OutputStream for the decoded data.
     *
     * @return the number of bytes produced.
     */
    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    /**
     * decode the Hex encoded String data returning the bytes output stream.
     *
     * @param data the String to decode
     * @param out the stream to write the decoded output to
     *
     * @return the number of bytes produced.
     */
    int decodeString(String data, OutputStream out) throws IOException;
}
