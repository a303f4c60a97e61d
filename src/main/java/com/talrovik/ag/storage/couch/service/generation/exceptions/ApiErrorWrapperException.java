/*
 * Checked exception whose message is the error's description, taken once at construction; the
 * error itself stays available through getError.
 */
package com.talrovik.ag.storage.couch.service.generation.exceptions;

import com.talrovik.ag.storage.api.error.message.Describable;

/**
 * Thin wrapper exception for an error.
 */
public class ApiErrorWrapperException extends Exception {

    private final Describable error;

    public ApiErrorWrapperException(Describable error, Throwable cause) {
        super(error.describe(), cause);
        this.error = error;
    }

    public Describable getError() {
        return error;
    }

}
