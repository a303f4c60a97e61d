/*
 * Receives each Intent passed to ServiceBase.dispatchIntent, in list order.
 */
package com.obrolio.android.service.base;

import android.content.Intent;

public interface IntentListener {
    void onIntent(Intent intent);
}
