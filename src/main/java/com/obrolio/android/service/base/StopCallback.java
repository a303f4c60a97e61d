/*
 * Run by ServiceBase.stop after onStop, once running is false.
 */
package com.obrolio.android.service.base;

public interface StopCallback {
    void onStopCallback();
}
