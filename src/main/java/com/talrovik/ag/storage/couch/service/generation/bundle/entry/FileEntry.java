/*
 * Wraps a disk file as an Entry with a path relative to a root directory, reading the content anew
 * on each call.
 */
package com.talrovik.ag.storage.couch.service.generation.bundle.entry;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FileEntry implements Entry {

    private final File file;

    private final int rootPathLength;

    public FileEntry(File file, File root) {
        this.file = file;
        this.rootPathLength = root.getAbsolutePath().length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath() {
        // Drops the root prefix and the separator after it: root /data/app with file
        // /data/app/js/a.js gives js/a.js, and the root itself gives /.
        return this.file.getAbsolutePath().length() == this.rootPathLength ? "/" : this.file
                .getAbsolutePath().substring(this.rootPathLength + 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getBytes() throws IOException {
        return FileUtils.readFileToByteArray(this.file);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getText() throws IOException {
        // Always decodes as UTF-8.
        return FileUtils.readFileToString(this.file, "UTF-8");
    }

}
