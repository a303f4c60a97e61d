/*
 * Wraps another stream so that reads pass through unchanged while the wrapper carries a name, id,
 * content type and length. It also records whether close has completed.
 */
package com.talrovik.ag.storage.api.entity;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class NamedInputStream extends FilterInputStream implements Closeable {

    private final String contentType;
    private final String name;
    private final String id;
    private final long contentLength;

    private boolean wasClosed = false;

    public NamedInputStream(final String name, final InputStream in, final String contentType) {
        // Reuses the name as the id.
        this(name, name, in, contentType);
    }

    public NamedInputStream(final String name, final InputStream in, final String contentType, final long contentLength) {
        this(name, name, in, contentType, contentLength);
    }

    public NamedInputStream(final String name, final String id, final InputStream in, final String contentType) {
        // A length of -1 marks the size as unknown. Both constructors that take no length end up
        // here.
        this(name, id, in, contentType, -1);
    }

    public NamedInputStream(final String name, final String id, final InputStream in, final String contentType,
                            final long contentLength) {
        super(in);
        this.name = name;
        this.id = id;
        this.contentType = contentType;
        this.contentLength = contentLength;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    @Override
    public String toString() {
        return "NamedInputStream{" +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public void close() throws IOException {
        // The flag is set only after the wrapped stream has closed. If super.close throws,
        // wasClosed stays false.
        super.close();
        wasClosed = true;
    }

    public boolean wasClosed() {
        return wasClosed;
    }
}
