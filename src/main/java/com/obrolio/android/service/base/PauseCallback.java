/*
 * Run by ServiceBase.onPause for every registered callback, in list order.
 */
package com.obrolio.android.service.base;

public interface PauseCallback {
    void onPauseCallback();
}
