/*
 * Abstraction of one bundle item: a path and its content as bytes or text.
 */
package com.talrovik.ag.storage.couch.service.generation.bundle.entry;

import java.io.IOException;

public interface Entry {

    String getPath();

    byte[] getBytes() throws IOException;

    String getText() throws IOException;
}
