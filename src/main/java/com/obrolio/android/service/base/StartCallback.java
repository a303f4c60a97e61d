/*
 * Run by ServiceBase.start once onStart returns and running is true.
 */
package com.obrolio.android.service.base;

public interface StartCallback {
    void onStartCallback();
}
