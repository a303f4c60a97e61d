/*
 * Callbacks that a replicator wrapper receives for pending documents, lifecycle changes and
 * conflict checks; onCheckConflict is the only one that returns a value.
 */
package com.obrolio.storage.lookup;

/**
 * API for the replication events of the storage.
 *
 */
public interface SyncListener {

    void onAddPending(String id);

    void onRemovePending(String id);

    void onStart();

    void onStop();

    void onPause();

    void onResume();

    void onReset();

    void onCancel();

    void onFlush();

    void onRetry();

    boolean onCheckConflict(String dbName, String id);

    void onRelease();
}
