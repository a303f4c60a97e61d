/*
 * Receives each ServiceResult passed to ServiceBase.dispatchResult, in order added.
 */
package com.obrolio.android.service.base;

public interface ServiceResultListener {
    void onServiceResult(ServiceResult result);
}
