package com.obrolio.storage.couch;

/**
 * Interface for store implementations with open/close markers.
 */
public interface Lifecycle {

    /**
     * Marks the store as opened.
     */
    void open();

    /**
     * Marks the store as closed.
     */
    void close();
}
