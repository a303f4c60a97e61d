/*
 * Callback that receives a response code from a host check, initial or follow-up.
 */
package com.obrolio.services.async;

public interface HostCheckCallback {
    public void isFollowUpCheck(Integer responseCode);
    public void onHostChecked(Integer responseCode);

}
