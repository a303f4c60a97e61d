package com.talrovik.ag.storage.api.error.message;

/**
 * Provides description of object context, which type implements this interface.
 * 
 */
public interface Describable {

    /**
     * Returns description of object context.
     * 
     * @return String.
     */
    String describe();
}
