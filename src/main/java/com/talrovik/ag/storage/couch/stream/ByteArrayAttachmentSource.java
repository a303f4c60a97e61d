package com.talrovik.ag.storage.couch.stream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/*
 * Class instantiate an attachment from a {@code byte[]}.  Data will not be copied in the constructor, so
 * it is vital to not change this array for the lifetime of this instance.
 */
public class ByteArrayAttachmentSource extends AttachmentSource {

    // -------------------------------------------------------------------------
    // PRIVATE VARIABLES
    // -------------------------------------------------------------------------

    private byte[] bytes;
    /**
     * Only the first length bytes are exposed. The array may be larger, as when a reused read
     * buffer is only partly filled.
     */
    private int length;

    // -------------------------------------------------------------------------
    // PUBLIC METHODS
    // -------------------------------------------------------------------------

    /**
     * create a new instance with the given {@code byte[]}.  Data will not be copied in the constructor, so
     * it is vital to not change this array for the lifetime of this instance.
     *
     * @param bytes the bytes which form the source of this stream
     */
    public ByteArrayAttachmentSource(byte[] bytes) {
        // Passing a null array fails here with a NullPointerException on bytes.length, before any
        // field is set.
        this(bytes, bytes.length);
    }

    /**
     * create a new instance with the given {@code byte[]}.  Data will not be copied in the constructor, so
     * it is vital to not change this array for the lifetime of this instance.
     *
     * @param bytes  the bytes which form the source of this stream
     * @param length the number of elements which can be copied from the {@code bytes} array
     */
    public ByteArrayAttachmentSource(byte[] bytes, int length) {
        this.bytes = bytes;
        // No bounds check is made here. A length above bytes.length, or a negative one, only
        // surfaces when getInputStream builds the stream.
        this.length = length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream() {
        // Every call returns a fresh stream starting at offset 0, so the source can be read more
        // than once. All of them share the same uncopied array.
        return new ByteArrayInputStream(bytes, 0, length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getContentLength() {
        // This reports the declared length, not bytes.length. For a partly filled buffer it is the
        // byte count actually served.
        return length;
    }

}
