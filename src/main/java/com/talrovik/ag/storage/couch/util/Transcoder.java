/*
 * One operation maps an input stream, format, width and height to a new stream, or throws
 * QueryException.
 */
package com.talrovik.ag.storage.couch.util;

import com.talrovik.ag.storage.couch.error.QueryException;

import java.io.InputStream;

public interface Transcoder {
    public InputStream transcode(InputStream inputStream, String format, int width, int height) throws QueryException;
}
