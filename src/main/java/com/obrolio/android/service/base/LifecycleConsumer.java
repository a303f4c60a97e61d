package com.obrolio.android.service.base;

/**
 * Lifecycle consumer is a type of implemented interface that can use and/or consume a type of LifecycleMarker
 *
 * Example of such could be {@link ServiceBase} attaching itself to an Activity that implements this interface
 */
public interface LifecycleConsumer {
    /**
     * ServiceBase passes itself here during construction when its Activity implements this
     * interface.
     */
    void attachLifecycle(LifecycleMarker lifecycle);
}
