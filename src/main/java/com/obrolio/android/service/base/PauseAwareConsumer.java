package com.obrolio.android.service.base;

/**
 * Pause aware consumer is a consumer interface that requires an implementing class to attach a {@link PauseAware}
 */
public interface PauseAwareConsumer {
    /**
     * Called from the ServiceBase constructor when the hosting Activity implements this.
     */
    void attachPauseAware(PauseAware target);
}
