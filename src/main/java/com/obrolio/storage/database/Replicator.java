/*
 * Wraps one Couchbase Lite replication and relays its events to shared listeners. start() builds a
 * push or pull replication to the URL in ReplicationManager.replicationDetails, then sets its
 * channels, cookies and continuous mode, and attaches a single change listener. It never calls
 * start on the Replication itself, so the caller must start it through getReplication(). The
 * listener logs every event and then routes it. A 401 error disables the replicator and drops its
 * replication. Any other error is stored in lastError. Other events reach the listener lists held
 * by the ReplicatorManager singleton.
 */
package com.obrolio.storage.database;

import com.couchbase.lite.Database;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.replicator.ReplicationState;
import com.talrovik.ag.storage.couch.error.ErrorCodeException;
import com.obrolio.logging.Logger2;
import com.obrolio.services.ReplicationManager;
import com.obrolio.utils.AgPreferences;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static com.obrolio.logging.Logger2.LogGroup.REPLICATION;

/**
 * Wrapper for standard Couchbase Replicator. It handles replication
 * events and forwards them to the registered listeners.
 *
 */
public class Replicator {

    /**
     * Used as the log tag for the cookie, unauthorized and event messages below.
     */
    public static final String TAG = "com.obrolio.storage.database.Replicator";
    /**
     * Kind of the replication
     */
    public enum DataScope {
        /**
         * Stored by the constructor and returned by getScope; start() does not read it.
         */
        TABLE, DATA, SYSTEM, TABLEANDDATA
    }

    public enum ReplicationDirection {
        PUSH, PULL,
    }

    /**
     * Called through ReplicatorManager.stateListeners, which is a separate list from the
     * ReplicationListener one. It fires only when the replication moves from RUNNING to IDLE and
     * no documents are pending.
     */
    public interface IdleListener {
        void onIdle(Replication.ChangeEvent event, String replicatorName);
    }

    public interface ReplicationListener {
        void onStopped(Database database, Replicator replicator);

        void onStarted(String replicatorName);

        void onUnauthorized(String replicatorName);

        /**
         * completed and total are the completed and total change counts of the event's source
         * replication.
         */
        void onProgress(String replicatorName, Replication.ChangeEvent event, int completed, int total);
    }

    /**
     * Database instance
     */
    Database database;
    /**
     * Channel for filtering replication
     */
    private List<String> channels;
    /**
     * If this replicator is enabled
     */
    private boolean enabled = true;
    /**
     * Holds the error of the most recent non-401 error event; nothing in this class resets it.
     */
    public Throwable lastError = null;
    /**
     * Is replication continuous?
     */
    private boolean continuous;

    /**
     * Chooses in start() whether a push or a pull replication is created.
     */
    private ReplicationDirection direction;
    /**
     * Friendly name according initialization
     */
    private String replicatorName;
    /**
     * Stays null until start() succeeds, and becomes null again after an unauthorized event.
     */
    private Replication replication;
    /**
     * Applied only to push replications.
     */
    private String filterName;
    /**
     * Not passed to the replication; it is only returned by getFilterParams.
     */
    private String filterParams;

    private DataScope scope;

    /**
     * Create replicator
     *
     * @param database
     * @param replicatorName
     */
    public Replicator(Database database, String replicatorName, ReplicationDirection direction,
                      DataScope scope, boolean continuous, List<String> channels, String filterName, String filterParams) {
        this.database = database;
        this.replicatorName = replicatorName;
        this.direction = direction;
        this.scope = scope;
        this.continuous = continuous;
        this.channels = channels;
        this.filterName = filterName;
        this.filterParams = filterParams;
    }

    /**
     * Stops any running replication, creates a new one for the configured
     * direction and attaches the change listener.
     */
    public void start() {
        // Any exception, including a malformed URL, is printed and swallowed. The replication can
        // then be left null or configured only in part, and no listener hears of it.
        try {
            // The previous replication is stopped before it is replaced, so a restart never leaves
            // two replications running for one replicator. The old listener stays attached to the
            // stopped object.
            if (replication != null) {
                replication.stop();
                replication = null;
            }
            if (this.direction == ReplicationDirection.PUSH) {
                Logger2.logGroup(REPLICATION, "REPLICATIONTEST", this.replicatorName + " : " + null + " : false");
                // The URL is read again on every start, so changed replication details take effect
                // on the next start().
                replication = this.database.createPushReplication(new URL(ReplicationManager.replicationDetails.getUrl()));
                // The filter name may be null, exactly as it was passed to the constructor.
                replication.setFilter(this.filterName);
            } else {
                // Couchbase Lite 1.4.1 resumes every pull from its own checkpoint; the sequence
                // stored under "<database name>_PULL_FIRST_SEQUENCE_END" is only logged.
                if (this.replicatorName.equals("replicatorPullAllTablesFirstRun") ||
                        this.replicatorName.equals("replicatorPullAllDataFirstRun")) {
                    Logger2.logGroup(REPLICATION, "REPLICATIONTEST", this.replicatorName + " : " + null + " : false");
                    replication = this.database.createPullReplication(new URL(ReplicationManager.replicationDetails.getUrl()));
                } else {
                    // The preference key is built from the database name. For example, a database
                    // named "main" gives the key "main_PULL_FIRST_SEQUENCE_END", and null is
                    // logged when the key is unset.
                    Logger2.logGroup(REPLICATION, "REPLICATIONTEST", this.replicatorName + " : " + AgPreferences.getString(database.getName() + "_PULL_FIRST_SEQUENCE_END", null) + " : true");
                    replication = this.database.createPullReplication(new URL(ReplicationManager.replicationDetails.getUrl()));
                }
            }

            // When channels is null, no channel restriction is set at all.
            if (channels != null) {
                replication.setChannels(channels);
            }
            // Cookies are applied before the caller starts the replication, so the first requests
            // carry them.
            applyCookies(replication);

            this.replication.setContinuous(continuous);

            // This must come after the replication field is assigned, because attachListener reads
            // it through getReplication().
            attachListener();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public List<String> getChannels() {
        return channels;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getReplicatorName() {
        return replicatorName;
    }

    public Replication getReplication() {
        return replication;
    }

    public void setReplication(Replication replication) {
        this.replication = replication;
    }

    public DataScope getScope() {
        return scope;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ReplicationDirection getDirection() {
        return direction;
    }

    /**
     * This method will attach listener to replication event, if no listener
     * is registered yet. Events are logged and passed to the registered
     * listeners.
     */
    private void attachListener() {
        // Prevents a second listener on the same Replication object. Because start() always
        // creates a new object, this check is normally true.
        if (hasNoChangeListeners(getReplication())) {
            getReplication().addChangeListener(new Replication.ChangeListener() {

                // Records whether the previous event carried a state transition. It lives per
                // listener, so each new replication starts with false.
                boolean hadTransition = false;

                @Override
                public void changed(final Replication.ChangeEvent event) {
                    // Logging happens before any state change, so unauthorized events are logged
                    // too.
                    logEvent(event, replicatorName);

                    // An unauthorized event disables the replicator and notifies the listeners;
                    // any other event carrying an error is only recorded in lastError and goes no
                    // further, so no listener is notified for it.
                    if (isUnauthorized(event)) {
                        // The order matters: listeners receiving onUnauthorized already see the
                        // replicator disabled and getReplication() returning null.
                        setEnabled(false);
                        getReplication().stop();
                        setReplication(null);
                        notifyUnauthorized();
                    } else if (event.getError() != null) {
                        lastError = event.getError();
                    } else {
                        // For continuous replications, every event with a non-idle status fires
                        // onStarted, so listeners may receive it many times.
                        if (getReplication() != null && getReplication().isContinuous()) {
                            if (event.getSource().getStatus() != Replication.ReplicationStatus.REPLICATION_IDLE) {
                                notifyStarted();
                            }
                        }
                        if (event.getTransition() != null &&
                                event.getTransition().getSource() == ReplicationState.RUNNING &&
                                event.getTransition().getDestination() == ReplicationState.IDLE) {
                            // An idle notice is sent only when the pending document IDs are absent
                            // or empty.
                            if ((replication.getPendingDocumentIDs() == null) || (replication.getPendingDocumentIDs() != null && replication.getPendingDocumentIDs().size() == 0)) {
                                // Suppresses onIdle when the previous event also carried a
                                // transition. For example, of two transition events in a row, only
                                // the first can notify idle.
                                if (!hadTransition) {
                                    notifyIdle(event);
                                }
                            }
                        }
                        // Every non-error event ends in exactly one call: onStopped when the
                        // status is STOPPED, otherwise onProgress.
                        if (event.getSource().getStatus() == Replication.ReplicationStatus.REPLICATION_STOPPED) {
                            notifyStopped();
                        } else {
                            notifyProgress(event);
                        }
                        // This is updated after the notifications, so the check above always
                        // compares against the previous event.
                        if (event.getTransition() != null) {
                            hadTransition = true;
                        } else {
                            hadTransition = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Check if the there are any listeners already registered.
     *
     * @param replication
     * @return true if there are no listeners already registered.
     */
    private boolean hasNoChangeListeners(Object replication) {

        // Defaults to true, so when reflection fails the listener is still added.
        boolean hasNoListeners = true;
        try {
            // Reads the private "changeListeners" field. getDeclaredField does not search
            // superclasses, so on a subclass this throws and the method returns true.
            Field field = replication.getClass().getDeclaredField("changeListeners");
            field.setAccessible(true);
            Collection<?> listeners = (Collection<?>) field.get(replication);
            if (listeners == null || listeners.size() == 0) {
                hasNoListeners = true;
            } else {
                hasNoListeners = false;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return hasNoListeners;
    }

    /**
     * Applies the configured replication cookies to the replication,
     * replacing existing cookies of the same name.
     *
     * @param replication
     */
    private void applyCookies(Replication replication) {

        // A failure to delete the old cookie is ignored so that setCookie still runs. Each cookie
        // is set with no path and no expiry, and as secure and HTTP-only.
        for (Map.Entry<String, String> cookie : ReplicationManager.replicationDetails.getReplicationCookies().entrySet()) {
            try {
                replication.deleteCookie(cookie.getKey());
            } catch (Exception ignore) {
            }
            replication.setCookie(cookie.getKey(), cookie.getValue(), null, null,
                    true, true);

            // Only the cookie name is logged, never its value.
            Logger2.logGroup(REPLICATION, TAG, "Replicator: " + this.getReplicatorName() + ", " +
                    "cookie:" + cookie.getKey());
        }

    }

    public void notifyStopped() {
        // The listener lists belong to the ReplicatorManager singleton, so every replicator
        // notifies the same listeners. They tell replicators apart by the instance or name passed
        // in.
        for (ReplicationListener listener : ReplicatorManager.getInstance().listeners) {
            listener.onStopped(this.database, this);

        }
    }

    public void notifyStarted() {
        for (ReplicationListener listener : ReplicatorManager.getInstance().listeners) {
            listener.onStarted(this.getReplicatorName());
        }
    }

    public void notifyUnauthorized() {
        for (ReplicationListener listener : ReplicatorManager.getInstance().listeners) {
            listener.onUnauthorized(this.getReplicatorName());
        }
    }

    public void notifyProgress(Replication.ChangeEvent event) {
        for (ReplicationListener listener : ReplicatorManager.getInstance().listeners) {
            listener.onProgress(
                    this.getReplicatorName(),
                    event,
                    event.getSource().getCompletedChangesCount(),
                    event.getSource().getChangesCount()
            );
        }
    }

    /**
     * Uses stateListeners, not the ReplicationListener list.
     */
    public void notifyIdle(Replication.ChangeEvent event) {
        for (IdleListener listener : ReplicatorManager.getInstance().stateListeners) {
            listener.onIdle(event, this.getReplicatorName());
        }
    }

    /**
     * A 401 is recognised only from ErrorCodeException.getErrorCode or
     * RemoteRequestResponseException.getCode. Any other throwable returns false, whatever it
     * wraps.
     */
    public boolean isUnauthorized(Replication.ChangeEvent event) {
        if (event.getError() != null) {
            Throwable throwable = event.getError();
            if (throwable instanceof ErrorCodeException) {
                if (((ErrorCodeException) throwable).getErrorCode() == 401) {
                    Logger2.logGroup(REPLICATION, TAG, "Unauthorized replicator: " + getReplicatorName());
                    return true;
                }
            } else if (throwable instanceof RemoteRequestResponseException) {
                RemoteRequestResponseException requestResponseException = (RemoteRequestResponseException) throwable;
                if (requestResponseException.getCode() == 401) {
                    Logger2.logGroup(REPLICATION, TAG, "Unauthorized replicator: " + getReplicatorName());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For example, database "main" and replicator "push" give "main_push"; this name is used only
     * in logs.
     */
    private String qualifyName(String replicatorName, Database database) {
        String qualifiedName = database.getName() + "_" + replicatorName;
        return qualifiedName;
    }

    private void logEvent(final Replication.ChangeEvent event, String replicatorName) {


        // The try covers only the summary block; a failure there is printed and the document dump
        // below still runs.
        try {
            ArrayList<String> docIds = null;
            // The document IDs are copied into a list before they are concatenated into the log
            // text.
            if (event.getSource().getDocIds() != null)
                docIds = new ArrayList<>(event.getSource().getDocIds());

            String log = "\nREPLICATOR: " + qualifyName(replicatorName, this.database) +
                    "\nDATABASE: " + event.getSource().getLocalDatabase().getName() +
                    "\nCHANNELS: " + event.getSource().getFilterParams() +

                    "\nCH.COUNT: " + event.getChangeCount() +
                    ", COMPL.CH.COUNT: " + event.getCompletedChangeCount() +
                    ", ERROR: " + event.getError() +

                    "\nSTATUS: " + event.getSource().getStatus() +
                    ", HEADERS: " + event.getSource().getHeaders() +
                    ", LAST ERROR: " + event.getSource().getLastError() +
                    ", DOC IDS: " + docIds + "]" +

                    "\nTRANSITION: " + (event.getTransition() != null ?
                    "(trigger: " + event.getTransition().getTrigger() +
                            ", source: " + event.getTransition().getSource() +
                            ", destination: " + event.getTransition().getDestination() +
                            ")"
                    : "null");

            Logger2.logGroup(REPLICATION, TAG, log);
        } catch (Exception e) {
            e.printStackTrace();

        }

        // This loop is outside the try, so an exception while loading a document propagates out of
        // logEvent into changed().
        if (event.getSource().getDocIds() != null) {
            ArrayList<String> docIdss = new ArrayList<>(event.getSource().getDocIds());
            for (String doc : docIdss) {
                RevisionInternal revisionInternal = this.database.getDocument(doc, null, true);
                // IDs with no local document are skipped silently.
                if (revisionInternal != null) {
                    String _id = revisionInternal.getDocID();
                    String _rev = String.valueOf(revisionInternal.getProperties());
                    String fields = String.valueOf(revisionInternal.getProperties());
                    Logger2.logGroup(REPLICATION, TAG, "DOC: _id=" + _id + ", _rev=" + _rev + "\n" + "fields=" + fields);

                }

            }
        }
    }

    /**
     * Returns the constructor value unchanged; start() does not use it.
     */
    public String getFilterParams() {
        return filterParams;
    }
}
