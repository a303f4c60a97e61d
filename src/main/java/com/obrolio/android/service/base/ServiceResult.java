package com.obrolio.android.service.base;

/**
 * Wraps a value that is delivered to {@link ServiceResultListener}s.
 */
public class ServiceResult {

    /**
     * May be null; it is passed to listeners as given, without validation.
     */
    Object value;

    public ServiceResult(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
