/*
 * Exposes a ZipInputStream as a one-pass sequence of ZipFileEntry objects that read their content
 * back through this source's shared stream.
 */
package com.talrovik.ag.storage.couch.service.generation.bundle.entry;

import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipEntrySource implements EntrySource {

    private final ZipInputStream zipStream;

    public ZipEntrySource(ZipInputStream zipStream) {
        this.zipStream = zipStream;
    }

    /**
     * Reads from the stream's current position to the end of the current zip entry, so it must run
     * before the iterator moves on to the next entry.
     */
    byte[] readBytes() throws IOException {
        return IOUtils.toByteArray(this.zipStream);
    }

    String readString() throws IOException {
        // Decodes with the platform default charset.
        return new String(this.readBytes());
    }

    @Override
    public Iterator<Entry> iterator() {

        return new Iterator<Entry>() {

            private ZipEntry currentEntry = null;

            // Each call advances the stream to the next entry, so callers must call hasNext
            // exactly once before each next.
            @Override
            public boolean hasNext() {
                try {
                    currentEntry = zipStream.getNextEntry();
                    return currentEntry != null;
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            @Override
            public Entry next() {
                return new ZipFileEntry(currentEntry, ZipEntrySource.this);

            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("remove is not allowed");
            }

        };
    }
}
