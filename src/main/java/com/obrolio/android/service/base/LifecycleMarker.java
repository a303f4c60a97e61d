package com.obrolio.android.service.base;

/**
 * Lifecycle is a marker interface for classes that can be attached to a {@link LifecycleConsumer}.
 * For example, {@link ServiceBase} implements it.
 */
public interface LifecycleMarker {
}
