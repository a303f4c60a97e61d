// Stand-in for com.google.android.gms.tasks.OnSuccessListener of Play services (not served on Maven
// Central).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
