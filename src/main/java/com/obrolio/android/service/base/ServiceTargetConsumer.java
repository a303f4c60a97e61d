/*
 * Implemented by an activity to receive each ServiceBase built on it.
 */
package com.obrolio.android.service.base;

public interface ServiceTargetConsumer {
    void attachTo(ServiceTarget target);
}
