/*
 * Outcomes of a tag operation, each with a fixed numeric code from 0 to 7, which getCode returns
 * boxed.
 */
package com.obrolio.android.nfcservice.feedback;

public enum TagResult {
    SUCCESS(0),
    EXCEPTION(1),
    INVALID_PASSWORD(2),
    NO_AUTHENTICATION(3),
    READ_FAILED(4),
    WRITE_FAILED(5),
    WRITE_CONTENT_TOO_LONG(6),
    NOT_WRITEABLE(7);

    private final int code;

    TagResult(int code) {
        this.code = code;
    }

    public Integer getCode() {
        return this.code;
    }
}
