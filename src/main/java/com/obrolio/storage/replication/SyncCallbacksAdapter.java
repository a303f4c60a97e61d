/*
 * Adapts a SyncCallbacks object to the SyncListener interface: each listener event calls one
 * callbacks method, passing its arguments unchanged and returning its result where there is one.
 * The adapter keeps no state besides the wrapped callbacks.
 */
package com.obrolio.storage.replication;

import com.obrolio.storage.lookup.SyncListener;
import com.obrolio.storage.sync.SyncCallbacks;

public class SyncCallbacksAdapter implements SyncListener {

    /**
     * Set once at construction; every event is forwarded to it.
     */
    private final SyncCallbacks callbacks;

    /**
     * Creates the adapter.
     *
     * @param callbacks sync callbacks.
     */
    public SyncCallbacksAdapter(SyncCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAddPending(String id) {
        // Passes the id as given; the list it changes is kept by the callbacks, not here.
        callbacks.addPending(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRemovePending(String id) {
        callbacks.removePending(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Start and stop events map to startPushReplicators and startPullReplicators.
        callbacks.startPushReplicators();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        callbacks.startPullReplicators();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        callbacks.pause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        callbacks.resume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReset() {
        callbacks.reset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancel() {
        callbacks.cancel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFlush() {
        callbacks.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRetry() {
        callbacks.retry();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCheckConflict(String dbName, String id) {
        // Returns the callbacks' answer unchanged.
        return callbacks.checkConflict(dbName, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRelease() {
        callbacks.release();
    }

}
