/*
 * Callback that receives a Bundle when some asynchronous work finishes.
 */
package com.obrolio.services.async;

import android.os.Bundle;

public interface BundleCallback {
    public void processFinish(Bundle bundle);
}
