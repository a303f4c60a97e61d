/*
 * Keeps one registry of Couchbase Lite replicators, keyed by database name plus a name prefix, and
 * starts, stops, restarts and removes their replications. register decides whether a newly built
 * replicator replaces an existing one. It stops the old replication when the channels changed, and
 * keeps a running continuous one when they did not. The other calls look a replicator up by the
 * same key and act on its Replication object, mostly through a snapshot copy of the map's entries.
 * Listener lists for replication and idle events are also kept here.
 */
package com.obrolio.storage.database;

import android.os.Handler;
import android.os.Looper;

import com.couchbase.lite.Database;
import com.couchbase.lite.replicator.Replication;
import com.obrolio.logging.Logger2;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ReplicatorManager {

    private static final String TAG = "com.obrolio.storage.database.ReplicatorManager";
    /**
     * Created by getInstance on its first call.
     */
    private static ReplicatorManager instance;

    /**
     * ConcurrentHashMap rejects null keys, so a key built from a null database cannot be used for
     * a lookup here.
     */
    private ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<>();

    /**
     * Adding skips a listener that is already in the list; clearing empties the list.
     */
    List<Replicator.ReplicationListener> listeners = new ArrayList<>();
    List<Replicator.IdleListener> stateListeners = new ArrayList<>();

    private ReplicatorManager() {

    }

    public static ReplicatorManager getInstance() {
        if (ReplicatorManager.instance == null) {
            ReplicatorManager.instance = new ReplicatorManager();
        }
        return ReplicatorManager.instance;
    }

    /**
     * Example: database "system" with prefix "replicatorPullConfigurationSetUpdate" gives
     * "system_replicatorPullConfigurationSetUpdate", which is the key that register treats as the
     * main sync replicator. A null database gives null, and register, start, restart and remove
     * return when they get it.
     */
    private String buildReplicatorKey(String namePrefix, Database database) {
        if (database == null) {
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Trying to start replicator " + namePrefix + " but database is not ready yet. Aborting");
            return null;
        } else {
            return database.getName() + "_" + namePrefix;
        }
    }

    public void register(String namePrefix, Replicator replicator) {

        String replicatorName = buildReplicatorKey(namePrefix, replicator.database);
        if (replicatorName == null) {
            return;
        }
        // An existing entry leads to one of three outcomes. If the channels changed, the old
        // replication is stopped and replaced. If they did not, and the old replication is running
        // and is continuous or uses the main sync key, the new replicator is dropped. Otherwise
        // the old entry is overwritten without being stopped.
        if (this.replicators.get(replicatorName) != null) {
            if (configChanged(replicators.get(replicatorName), replicator)) {
                if (replicators.get(replicatorName).getReplication() != null) {
                    replicators.get(replicatorName).getReplication().stop();
                }
            } else {
                if (replicators.get(replicatorName).getReplication() != null) {
                    boolean isRunning = replicators.get(replicatorName).getReplication().isRunning();
                    boolean isContinuous = replicators.get(replicatorName).getReplication().isContinuous();
                    boolean isSystemMainSyncReplicator = replicatorName.equals("system_replicatorPullConfigurationSetUpdate");
                    if ((isContinuous || isSystemMainSyncReplicator) && isRunning) {
                        Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " already registered, but running. Not inserting.");
                        return;//prevents duplicate registering
                    }
                }
            }
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " already registered, overwriting.");
        }
        // The new replicator is started before it is stored.
        replicator.start();
        this.replicators.put(replicatorName, replicator);
    }

    public void removeReplicatorsOf(Replicator.DataScope scope) {
        // Iterates a snapshot. Replicators of that scope are stopped and removed from the
        // registered map.
        HashSet<java.util.Map.Entry<String, Replicator>> replicators = new HashSet<>(this.replicators.entrySet());
        Iterator<java.util.Map.Entry<String, Replicator>> iterator = replicators.iterator();
        while (iterator.hasNext()) {
            java.util.Map.Entry<String, Replicator> entry = iterator.next();
            // Each match calls stopReplicatorsOf for the whole scope and then removes that key;
            // entries of other scopes stay registered.
            if (entry.getValue().getScope() == scope) {
                this.stopReplicatorsOf(scope);
                iterator.remove();
                this.replicators.remove(entry.getKey());
            }
        }
    }

    public void stopAndRemoveAll() {
        // Stopping comes first because clearing drops the only references this class holds to the
        // replications.
        this.stopAll();
        replicators.clear();
        Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "All replicators stopped and removed.");
    }

    public void start(String namePrefix, Database database) {
        String replicatorName = buildReplicatorKey(namePrefix, database);
        if (replicatorName == null) {
            return;
        }
        Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, replicatorName + "  START");
        Replicator replicator = this.replicators.get(replicatorName);

        if (replicator != null) {
            Replication replication = replicator.getReplication();

            if (replication != null) {
                // A pull replicator is not started while either its configured channels or its
                // Replication's channels are null.
                if (replicator.getDirection() == Replicator.ReplicationDirection.PULL && (replicator.getChannels() == null || replication.getChannels() == null)) {
                    Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + "  is a pull replicator and can not have empty channels. Not started.");
                    return;
                }
                if (!replication.isRunning()) {
                    String channels = "null";
                    if (replication.getChannels() != null) {
                        channels = replication.getChannels().toString();
                    }
                    Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " channels before run: " + channels);
                    // The last error is cleared before each start, so any error seen afterwards
                    // belongs to this run.
                    replicator.lastError = null;
                    replication.start();

                    Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " started");
                } else {
                    Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " already running");
                }
            } else {
                Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + "  does not have Replication object!");
            }
        } else {
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + "  not found!");
        }
    }

    public Replicator get(String replicatorName, Database database) {
        // With a null database the key is null, and ConcurrentHashMap.get throws
        // NullPointerException.
        return this.replicators.get(buildReplicatorKey(replicatorName, database));
    }

    public void stopAll() {
        // Works on a snapshot of the entries. Replicators stay registered and can be started
        // again.
        for (java.util.Map.Entry<String, Replicator> entry : new HashSet<>(this.replicators.entrySet())) {
            if (entry.getValue() != null) {
                if (entry.getValue().getReplication() != null) {
                    entry.getValue().getReplication().stop();
                }
            }
        }
    }

    public void stop(String namePrefix, Database database) {
        // Starts out as the prefix so that a name exists for logging. With a null database the key
        // becomes null and containsKey throws, which the catch logs.
        String replicatorName = namePrefix;
        try {
            replicatorName = buildReplicatorKey(namePrefix, database);
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, replicatorName + "  STOP");

            if (this.replicators.containsKey(replicatorName)) {
                // Only the entry whose key matches is stopped, and it stays registered.
                HashMap<String, Replicator> replicators = new HashMap<>(this.replicators);
                for (java.util.Map.Entry<String, Replicator> entry : replicators.entrySet()) {
                    if (entry.getKey().equals(replicatorName)) {
                        if (entry.getValue().getReplication() != null) {
                            entry.getValue().getReplication().stop();
                        }
                    }
                }
            } else {
                Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " not stopped. Not found");
            }
        } catch (Exception e) {
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " not stopped. EXCEPTION!");
            e.printStackTrace();
        }
    }

    public void restart(String namePrefix, Database database) {
        final String replicatorName = buildReplicatorKey(namePrefix, database);
        if (replicatorName == null) {
            return;
        }
        Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, replicatorName + "  RESTART");
        if (this.replicators.containsKey(replicatorName)) {
            for (java.util.Map.Entry<String, Replicator> entry : new HashSet<>(this.replicators.entrySet())) {
                if (entry.getKey().equals(replicatorName)) {

                    if (entry.getValue().getReplication() != null) {
                        // Stops the replication now and starts it again after 5000 ms on the main
                        // thread's looper. The delayed task calls getReplication again, so if the
                        // replication was replaced in the meantime, the new one is started.
                        entry.getValue().getReplication().stop();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (entry.getValue().getReplication() != null) {
                                    Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " restarting.");
                                    entry.getValue().lastError = null;
                                    entry.getValue().getReplication().start();
                                } else {
                                    Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " not found, not restarted.");
                                }
                            }
                        }, 5000);
                    }
                }
            }
        } else {
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator: " + replicatorName + " not restarted. Not found");
        }
    }

    public void stopReplicatorsOf(Replicator.DataScope scope) {
        // Stops replications without unregistering them, so start can run them again later.
        Set<java.util.Map.Entry<String, Replicator>> entries = new HashSet<java.util.Map.Entry<String, Replicator>>(this.replicators.entrySet());
        for (java.util.Map.Entry<String, Replicator> entry : entries) {
            if (entry.getValue().getScope() == scope) {
                if (entry.getValue().getReplication() != null) {
                    entry.getValue().getReplication().stop();
                }
            }
        }
    }


    /**
     * Enables and starts every disabled replicator. A ConcurrentModificationException leads to a
     * 200 ms sleep and a full retry; any other exception is printed and ends the call.
     */
    public void restartUnauthorized() {
        try {

            Set<Replicator> unauthorized = new HashSet<>();

            Set<java.util.Map.Entry<String, Replicator>> entries = new HashSet<java.util.Map.Entry<String, Replicator>>(replicators.entrySet());

            for (java.util.Map.Entry<String, Replicator> entry : entries) {
                if (!entry.getValue().isEnabled()) {
                    unauthorized.add(entry.getValue());
                }
            }

            for (Replicator replicator : unauthorized) {
                replicator.setEnabled(true);
                replicator.start();
                Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Restarting unauthorized replicator:" + replicator.getReplicatorName());
                // Each replicator is started through Replicator.start and then again through
                // start, with its replicator name as the prefix.
                start(replicator.getReplicatorName(), replicator.database);
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();

            try {
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            this.restartUnauthorized();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clear() {
        // Removes the entries without stopping their replications; stopAndRemoveAll stops them
        // first.
        this.replicators.clear();
    }

    public void addListener(Replicator.ReplicationListener replicationListener) {
        if (!this.listeners.contains(replicationListener)) {
            this.listeners.add(replicationListener);
        }
    }

    public void addStateListener(Replicator.IdleListener stateListener) {
        if (!this.stateListeners.contains(stateListener)) {
            this.stateListeners.add(stateListener);
        }
    }

    public void clearListeners() {
        this.listeners.clear();
    }

    public void clearStateListeners() {
        this.stateListeners.clear();
    }

    /**
     * @return true if the presence or the set of channels changed, which requires a restart of the replicator
     */
    public boolean configChanged(Replicator oldReplicator, Replicator newReplicator) {
        // Null on exactly one side counts as a change; null on both sides counts as no change.
        if (oldReplicator == null && newReplicator != null) {
            return true;
        }

        if (oldReplicator != null && newReplicator == null) {
            return true;
        }

        if (oldReplicator != null && newReplicator != null) {
            // Channels that are present on only one side count as a change.
            if ((oldReplicator.getChannels() != null && newReplicator.getChannels() == null)
                    || (oldReplicator.getChannels() == null && newReplicator.getChannels() != null)) {
                return true;
            }
            if (oldReplicator.getChannels() != null && newReplicator.getChannels() != null) {
                // The channels are compared as sets, so a different order is not treated as a
                // change.
                if (!new HashSet<>(oldReplicator.getChannels()).equals(new HashSet<>(newReplicator.getChannels()))) {
                    return true;
                }
            }
        }

        return false;
    }

    public void remove(String namePrefix, Database database) {
        // Stops before removing so that the replication is not left running. With a null database,
        // stop logs the failure and the key check then returns.
        this.stop(namePrefix, database);
        String key = buildReplicatorKey(namePrefix, database);
        if (key == null) {
            return;
        }
        this.replicators.remove(key);
        Logger2.logGroup(Logger2.LogGroup.REPLICATION, TAG, "Replicator " + key + " stopped and removed.");
    }

    public ConcurrentHashMap<String, Replicator> getReplicators() {
        // Returns the live map itself, so any change a caller makes changes the registry.
        return replicators;
    }
}
