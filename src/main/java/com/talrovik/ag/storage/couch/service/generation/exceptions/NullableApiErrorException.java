package com.talrovik.ag.storage.couch.service.generation.exceptions;

import com.talrovik.ag.storage.api.error.message.Describable;

/**
 * Exception carrying an optional error; without an error the message is null.
 */
public class NullableApiErrorException extends Exception {

    private final Describable error;

    /**
     * Unlike the sibling exceptions, a null error is accepted and just leaves the message null; no
     * getter exposes the error.
     */
    public NullableApiErrorException(Describable error, Throwable cause) {
        super(error != null ? error.describe() : null, cause);
        this.error = error;
    }

}
