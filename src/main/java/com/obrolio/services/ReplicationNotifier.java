/*
 * Polls the replicator registry once a second on a Timer thread while updates are on, and each
 * poll sums the first-run pulls into one broadcast to IntentBroadcastReceiverGateway. startUpdates
 * and stopUpdates share the single timer field under the instance lock, so repeated starts keep
 * one timer and a stop ends it.
 */
package com.obrolio.services;

import android.content.Intent;

import com.couchbase.lite.replicator.Replication;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.Replicator;
import com.obrolio.storage.database.ReplicatorManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Reports the progress of the first-run pull replicators as FIRST_RUN_PROGRESS_CHANGED
 * broadcasts, every second while updates are on.
 */
public class ReplicationNotifier {

    private static ReplicationNotifier instance;

    private Timer timer;

    public static synchronized ReplicationNotifier getInstance() {
        if (instance == null) {
            instance = new ReplicationNotifier();
        }
        return instance;
    }

    public synchronized void startUpdates() {
        if (timer == null) {
            timer = new Timer();
            // A delay of 0 sends the first broadcast at once, then one every 1000 ms on the
            // Timer's background thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    sendProgressBroadcast(false);
                }
            }, 0, 1000);
        }
    }

    public synchronized void stopUpdates() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // start creates a new one.
            timer = null;
        }
    }

    /**
     * Sums the completed and total changes of the first-run pulls of all databases; once they
     * are finished, every change counts as processed.
     */
    public static void sendProgressBroadcast(boolean finished) {
        int processed = 0;
        int total = 0;
        for (Replicator replicator : ReplicatorManager.getInstance().getReplicators().values()) {
            Replication replication = replicator.getReplication();
            // Only replicators whose names end in "FirstRun" and that have a replication are
            // counted. For example, pulls at 30 of 100 and 50 of 50 give processed 80 and total
            // 150.
            if (replicator.getReplicatorName().endsWith("FirstRun") && replication != null) {
                processed += replication.getCompletedChangesCount();
                total += replication.getChangesCount();
            }
        }
        Intent intent = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        intent.setAction(IntentBroadcastReceiverGateway.INTENT_PROGRESS_REPLICATION);
        // When finished is true, processed equals the total, so 150 of 150 is reported whatever
        // the completed counts are.
        intent.putExtra("progressProcessed", finished ? total : processed);
        intent.putExtra("progressTotal", total);
        StorageManager.getInstance().getContext().sendBroadcast(intent);
    }
}
