package com.talrovik.ag.storage.api.error;

/**
 * FailureException class.
 *
 */

public class FailureException extends Exception {

}
