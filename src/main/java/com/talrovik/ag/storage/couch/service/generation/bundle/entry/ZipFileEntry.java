/*
 * Entry view of one zip entry: the path comes from the entry name, and the content is read from
 * the owning source's stream.
 */
package com.talrovik.ag.storage.couch.service.generation.bundle.entry;

import java.io.IOException;
import java.util.zip.ZipEntry;

public class ZipFileEntry implements Entry {

    private ZipEntry zipEntry;

    private ZipEntrySource source;

    public ZipFileEntry(ZipEntry zipEntry, ZipEntrySource source) {
        this.zipEntry = zipEntry;
        this.source = source;
    }


    @Override
    public String getPath() {
        return zipEntry.getName();
    }

    @Override
    public byte[] getBytes() throws IOException {
        // Valid only while the source stream is still positioned on this entry.
        return source.readBytes();
    }

    @Override
    public String getText() throws IOException {
        return source.readString();
    }
}
