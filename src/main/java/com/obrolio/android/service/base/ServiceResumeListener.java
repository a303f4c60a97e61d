/*
 * Called by ServiceBase.onResumeReceived once per registration, in order added.
 */
package com.obrolio.android.service.base;

public interface ServiceResumeListener {
    void onServiceOnResume();
}
