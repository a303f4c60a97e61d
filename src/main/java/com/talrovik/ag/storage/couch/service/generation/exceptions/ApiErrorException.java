package com.talrovik.ag.storage.couch.service.generation.exceptions;

import com.talrovik.ag.storage.api.error.message.Describable;

/**
 * Exception carrying an error whose description is used as the message.
 */
public class ApiErrorException extends Exception {

    private final Describable error;

    /**
     * The error must not be null; its description becomes the exception message, and the error
     * stays available through getError.
     */
    public ApiErrorException(Describable error, Throwable cause) {
        super(error.describe(), cause);
        this.error = error;
    }

    public Describable getError() {
        return error;
    }

}
