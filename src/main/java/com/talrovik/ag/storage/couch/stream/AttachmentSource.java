package com.talrovik.ag.storage.couch.stream;

import java.io.InputStream;

/*
 * AttachmentSource is an abstract source of attachment data
 */
public abstract class AttachmentSource {

    /**
     * Returns a stream of the data in this attachment source.
     * <br/>
     * The caller must close the stream when finished with it.
     *
     * @return A stream of the data in this attachment source
     */
    public abstract InputStream getInputStream();

    /**
     * Returns the length of this attachment, in bytes, or -1 if the length is unknown.
     *
     * @return the length of this attachment in bytes, or -1 if the length is unknown
     */
    public long getContentLength() {
        // Subclasses that can't know the size up front inherit -1, so callers must treat a
        // negative length as "unknown" rather than as an empty attachment.
        return -1;
    }

}
