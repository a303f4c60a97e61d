/*
 * Callback that delivers a result of any type, optionally tagged with an id.
 */
package com.obrolio.services.async;

public interface GenericCallback {
    public <T> void processFinish(T output);
    public <T> void processFinish(T output, String id);
}
