package com.obrolio.android.service.base;

/**
 * Resume aware consumer is a consumer interface that requires an implementing class to attach a {@link ResumeAware}
 */
public interface ResumeAwareConsumer {
    /**
     * Called from the ServiceBase constructor when the hosting Activity implements this.
     */
    void attachResumeAware(ResumeAware target);
}
