package com.talrovik.ag.storage.couch.error;

/**
 * Exception containing error code of the problem.
 *
 */
public class ErrorCodeException extends Exception {

    /**
     * Never assigned in this class, so it stays 0 unless a subclass sets it.
     */
    private int errorCode;


    public int getErrorCode() {
        return errorCode;
    }
}
