package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Exception type represents exceptional cases during filter execution
 */
public class FilterException extends RuntimeException {

    /**
     * Unchecked, so callers do not have to declare it.
     */
    public FilterException(String message) {
        super(message);
    }
}
