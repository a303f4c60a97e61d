package com.obrolio.android.service.base;

/**
 * This interface is used to mark which classes can be attached to a {@link ServiceTargetConsumer}
 * <p>
 * The service Target will be identified in the Consumer interface in "attachTo(ServiceTarget target)"
 */
public interface ServiceTarget {
}
