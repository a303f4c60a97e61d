/*
 * The two password operations a tag can receive: set or remove.
 */
package com.obrolio.android.nfcservice.feedback;

public enum PasswordAction {
    SET,
    REMOVE
}
