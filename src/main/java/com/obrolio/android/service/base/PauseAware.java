package com.obrolio.android.service.base;

/**
 * Pause aware is an interface for classes that can be notified when paused
 */
public interface PauseAware {
    /**
     * Invoked by the hosting Activity; ServiceBase forwards it to its PauseCallbacks.
     */
    void onPause();
}
