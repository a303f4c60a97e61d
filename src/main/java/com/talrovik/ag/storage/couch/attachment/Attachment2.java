/*
 * Bundles an attachment source with its name and content type; openInputStream asks the source for
 * a stream each time it is called, and the other fields are set once in the constructor.
 */
package com.talrovik.ag.storage.couch.attachment;

import com.talrovik.ag.storage.couch.stream.AttachmentSource;

import java.io.InputStream;

public class Attachment2 {

    private final AttachmentSource source;

    private final String name;

    private final String contentType;

    public Attachment2(AttachmentSource source, String name, String contentType) {
        this.source = source;
        this.name = name;
        this.contentType = contentType;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public InputStream openInputStream() {
        return source.getInputStream();
    }

}
