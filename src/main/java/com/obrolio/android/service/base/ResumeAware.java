package com.obrolio.android.service.base;

/**
 * Resume aware is an interface for classes that can be notified when resumed
 */
public interface ResumeAware {
    /**
     * Invoked by the hosting Activity; ServiceBase forwards it to its resume listeners.
     */
    void onResumeReceived();
}
