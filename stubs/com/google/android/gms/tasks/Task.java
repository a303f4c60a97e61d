// Stand-in for com.google.android.gms.tasks.Task of Play services (not served on Maven Central): a
// result already there, handed to each success listener as it is added.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        // Called at once here, not posted to the main thread.
        listener.onSuccess(result);
        return this;
    }
}
