/*
 * Describable error whose describe() returns the message given at construction, unchanged.
 */
package com.talrovik.ag.storage.api.error.model;

import com.talrovik.ag.storage.api.error.message.Describable;

/**
 * Error with a plain message.
 */
public class ApiError implements Describable {

    private final String message;

    public ApiError(String message) {
        this.message = message;
    }

    @Override
    public String describe() {
        return message;
    }
}
