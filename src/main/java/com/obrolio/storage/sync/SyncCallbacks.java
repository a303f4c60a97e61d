package com.obrolio.storage.sync;

/**
 *
 * Database synchronization callbacks.
 *
 */
public interface SyncCallbacks {

    /**
     * Add document id to conflicts list.
     *
     * @param id document id.
     */
    void addPending(String id);

    /**
     * Remove document id from conflicts list.
     *
     * @param id document id.
     */
    void removePending(String id);

    /**
     * Initialize synchronization services.
     */
    void startPushReplicators();

    /**
     * Stop synchronization services.
     */
    void startPullReplicators();

    /**
     * Pauses synchronization services.
     */
    void pause();

    /**
     * Resumes synchronization services after a pause.
     */
    void resume();

    void reset();

    void cancel();

    void flush();

    /**
     * Retries synchronization.
     */
    void retry();

    /**
     * Records any conflicts for provided document id.
     *
     * @param dbName database name
     * @param entryId document id
     * @return true if conflicts added, false otherwise
     */
    boolean checkConflict(String dbName, String entryId);

    /**
     * Releases the synchronization services.
     */
    void release();
}
