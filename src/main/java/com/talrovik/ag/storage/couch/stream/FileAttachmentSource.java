package com.talrovik.ag.storage.couch.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import lombok.SneakyThrows;

/**
 * Attachment source backed by a File; the content length is provided by the file object.
 *
 */
public class FileAttachmentSource extends AttachmentSource {

    // -------------------------------------------------------------------------
    // PRIVATE VARIABLES
    // -------------------------------------------------------------------------

    private File file;

    // -------------------------------------------------------------------------
    // PUBLIC METHODS
    // -------------------------------------------------------------------------

    /**
     * create a new instance from the given {@code file}
     *
     * @param file the file which should be used as the source of this stream
     */
    public FileAttachmentSource(File file) {
        // The file is neither opened nor checked here. A missing file shows up only when the
        // stream is requested.
        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public InputStream getInputStream() {
        // Each call opens a new file handle that the caller must close. SneakyThrows lets
        // FileNotFoundException escape without being declared.
        return new FileInputStream(file);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getContentLength() {
        // File.length() returns 0 for a missing file, not -1, so a missing file looks like an
        // empty attachment.
        return file.length();
    }

}
