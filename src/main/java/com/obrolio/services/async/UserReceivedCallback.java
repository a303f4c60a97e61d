/*
 * Callback that is handed an AgUserAndroid once one has been received.
 */
package com.obrolio.services.async;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;

public interface UserReceivedCallback {
    public void onUserReceived(AgUserAndroid user);
}
