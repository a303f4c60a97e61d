/*
 * Serves as the single entry point for storage. init creates the one instance and records the
 * foreground context. Each getter builds a Couchbase-backed service for a database name on first
 * use and caches it in its own map, so repeated calls with the same name share one object;
 * composite services reuse the cached ones. Writes go through insert, update and delete, which
 * either run at once through the request service or, in transaction mode, wait in a
 * TransactionQueue until setTransactionMode(false) commits them.
 */
package com.obrolio.storage;

import android.content.Context;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.talrovik.ag.storage.api.service.RequestService;
import com.talrovik.ag.storage.api.service.FileService;
import com.talrovik.ag.storage.api.service.FileServiceImpl;
import com.talrovik.ag.storage.couch.service.enrich.DefaultRowEnricher;
import com.talrovik.ag.storage.couch.service.filter.FilterKeyResolver;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.logging.Logger2;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.Variable;
import com.obrolio.storage.couch.QueryStore;
import com.obrolio.storage.couch.impl.AllowAllAccessPolicy;
import com.obrolio.storage.couch.impl.AttachmentStore;
import com.obrolio.storage.couch.impl.ConfigurationSetRepository;
import com.obrolio.storage.couch.impl.ConfigurationTypeLoader;
import com.obrolio.storage.couch.impl.CouchRequestService;
import com.obrolio.storage.couch.impl.CouchRequestStore;
import com.obrolio.storage.couch.impl.CouchTableStore;
import com.obrolio.storage.couch.impl.CouchViewQueryExecutor;
import com.obrolio.storage.couch.impl.DelegatingTableService;
import com.obrolio.storage.couch.impl.EntryRepository;
import com.obrolio.storage.couch.impl.EntryService2;
import com.obrolio.storage.couch.impl.FileContainerRepository;
import com.obrolio.storage.couch.impl.TranslationService;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.lookup.ConfigurationSetLookup;
import com.obrolio.storage.lookup.EntryLookup;
import com.obrolio.storage.lookup.SyncListener;
import com.obrolio.storage.lookup.TableLookup;
import com.obrolio.storage.replication.ReplicatorController;
import com.obrolio.storage.replication.SyncCallbacksAdapter;
import com.obrolio.utils.BitmapUtils;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The process-wide storage facade: holds the foreground context, the Couchbase databases with the
 * table, entry, file, query and configuration services of each, and the current app's variables.
 * The services are built on first use, one set per database name.
 */
public class StorageManager {

    private static final String TAG = StorageManager.class.getName();

    /**
     * Set by init and never cleared, so getInstance returns null only before the first init.
     */
    private static StorageManager instance;

    private Context context;
    private DatabaseManager databaseManager;
    private SyncListener configurationReplicator;
    private TranslationService translationStore;
    /**
     * Each map is keyed by database name or app id and is filled only under the instance lock, so
     * at most one service is built per key.
     */
    private final Map<String, ConfigurationSetLookup> configurationServices = new HashMap<>();
    private final Map<String, TableLookup> tableServices = new HashMap<>();
    private final Map<String, EntryLookup> entryServices = new HashMap<>();
    private final Map<String, FileService> fileServices = new HashMap<>();
    private final Map<String, QueryStore> queryStores = new HashMap<>();
    private final Map<String, RequestService> requestServices = new HashMap<>();

    // While on, writes are queued and run together in one transaction when it is switched off.
    private boolean transactionMode;
    /**
     * Reused across transactions; it is emptied when the mode is switched on and after every
     * commit.
     */
    private TransactionQueue transactionQueue = new TransactionQueue();

    /**
     * Cache for getVariables, valid only while variablesAppId matches the current app's id.
     */
    private Map<String, Variable> variables;
    private String variablesAppId;

    /**
     * Density bucket label ("hdpi", "xhdpi", ...) that resource lookups use instead of the
     * device's own when set.
     */
    public String densityLabel;

    /**
     * Creates the facade on the first call; every call makes the context the current one.
     */
    public static void init(Context context) {
        // Later calls keep the existing instance with its cached services and only swap the
        // context.
        if (instance == null) {
            instance = new StorageManager();
        }
        instance.updateContext(context);
    }

    /**
     * Null until {@link #init(Context)} has run.
     */
    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * Called by each activity that comes to the foreground.
     */
    public void updateContext(Context context) {
        // The previous context is simply replaced, and the four getters below all return this one
        // field.
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Context getActivity() {
        return context;
    }

    public Context getCurrentActivity() {
        return context;
    }

    public Context getCurrentContext() {
        return context;
    }

    /**
     * Every service below is built on this one DatabaseManager, which is created on first use.
     */
    public synchronized DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            databaseManager = new DatabaseManager();
        }
        return databaseManager;
    }

    /**
     * Configuration sets are always read from the "system" database.
     */
    public synchronized ConfigurationSetLookup getConfigurationService(String databaseName) {
        // Keyed by the given name, which is also handed to the AttachmentStore.
        ConfigurationSetLookup service = configurationServices.get(databaseName);
        if (service == null) {
            service = new ConfigurationTypeLoader(new ConfigurationSetRepository(getDatabaseManager(),
                    new AttachmentStore(databaseName, getDatabaseManager())));
            configurationServices.put(databaseName, service);
        }
        return service;
    }

    public synchronized TableLookup getTableService(String appId) {
        TableLookup service = tableServices.get(appId);
        if (service == null) {
            // Cached per app id; getTable always asks for the entry of the current app.
            service = new DelegatingTableService(new CouchTableStore(appId, getDatabaseManager()));
            tableServices.put(appId, service);
        }
        return service;
    }

    /**
     * Looks the table up in the current app's database.
     */
    public Table getTable(String tableId) {
        // Needs a current app to be set, because its app id selects both the cached table service
        // and the database.
        return getTableService(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getTableById(tableId);
    }

    /**
     * The entries of one database.
     */
    public synchronized EntryLookup getAppStorage(String databaseName) {
        EntryLookup service = entryServices.get(databaseName);
        if (service == null) {
            // The file service comes from the cache, so it is shared with getFileStorage and
            // getRequestService, while the table store here is a new one and not the one held by
            // getTableService. Calling getFileStorage from here re-enters the instance lock, which
            // Java monitors allow.
            service = new EntryService2(new EntryRepository(databaseName, getDatabaseManager()), getFileStorage(databaseName),
                    new CouchTableStore(databaseName, getDatabaseManager()), new AllowAllAccessPolicy(),
                    new FilterKeyResolver(), new DefaultRowEnricher());
            entryServices.put(databaseName, service);
        }
        return service;
    }

    /**
     * The file attachments of one database's entries; pictures get a thumbnail from the image
     * resizer.
     */
    public synchronized FileService getFileStorage(String databaseName) {
        FileService service = fileServices.get(databaseName);
        if (service == null) {
            // One AttachmentStore is made for the file container repository; the table and entry
            // stores are new instances, separate from those of getAppStorage.
            AttachmentStore attachmentStore = new AttachmentStore(databaseName, getDatabaseManager());
            service = new FileServiceImpl(new FileContainerRepository(databaseName, getDatabaseManager(), attachmentStore),
                    new CouchTableStore(databaseName, getDatabaseManager()),
                    new EntryRepository(databaseName, getDatabaseManager()), BitmapUtils.createImageResizer());
            fileServices.put(databaseName, service);
        }
        return service;
    }

    public synchronized QueryStore getQueryStore(String databaseName) {
        QueryStore store = queryStores.get(databaseName);
        if (store == null) {
            // Both query and executeQuery run through this cached executor.
            store = new CouchViewQueryExecutor(databaseName, getDatabaseManager());
            queryStores.put(databaseName, store);
        }
        return store;
    }

    public synchronized TranslationService getTranslationStore() {
        if (translationStore == null) {
            translationStore = new TranslationService();
        }
        return translationStore;
    }

    /**
     * Pulls configuration sets (onAddPending) and their updates (onRemovePending).
     */
    public synchronized SyncListener getConfigurationReplicator() {
        if (configurationReplicator == null) {
            configurationReplicator = new SyncCallbacksAdapter(new ReplicatorController(getDatabaseManager()));
        }
        return configurationReplicator;
    }

    /**
     * Builds the view of the current app's query with this key.
     */
    public void initQueryCache(String key) {
        // The schemas are loaded anew on every call, and a null map or a missing key does nothing.
        Map<String, QuerySchema> querySchemas = QueryLoader.loadQueries();
        if (querySchemas != null && querySchemas.get(key) != null) {
            getDatabaseManager().createQueryView(querySchemas.get(key),
                    ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
        }
    }

    /**
     * Builds the views of all the current app's queries again.
     */
    public void refreshViews() {
        Map<String, QuerySchema> querySchemas = QueryLoader.loadQueries();
        if (querySchemas != null) {
            for (String key : querySchemas.keySet()) {
                // Each key goes through initQueryCache, which loads the schemas again, so a key
                // removed in between is skipped.
                initQueryCache(key);
            }
        }
    }

    /**
     * The current app's variables, read from its variables.xml when the app changes; null for
     * an app without them.
     */
    public synchronized Map<String, Variable> getVariables() {
        String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        // The current id is compared with the cached one, so the file is read once per change of
        // app; a null result is cached too and is not read again until the app changes.
        if (!appId.equals(variablesAppId)) {
            variables = VariableLoader.loadVariables();
            variablesAppId = appId;
        }
        return variables;
    }

    /**
     * Writes a number formatted with a dot as decimal separator with the separator of the
     * device's locale, e.g. "2.50" as "2,50" in German.
     */
    public String localizeNumber(String number) {
        // Every dot is replaced and nothing else changes, so no grouping separators are added; the
        // separator comes from the default locale at the time of the call.
        return number.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }

    /**
     * Entries are written as modification requests, which the replication sends to the server.
     */
    public synchronized RequestService getRequestService(String databaseName) {
        RequestService service = requestServices.get(databaseName);
        if (service == null) {
            // Built from the cached entry and file services of the same database, so writes and
            // reads share them; the table and attachment stores are new ones.
            service = new CouchRequestService(new CouchRequestStore(databaseName, getDatabaseManager()),
                    new CouchTableStore(databaseName, getDatabaseManager()), new AttachmentStore(databaseName, getDatabaseManager()),
                    getAppStorage(databaseName), getFileStorage(databaseName), databaseName);
            requestServices.put(databaseName, service);
        }
        return service;
    }

    /**
     * Switching it on starts an empty queue; switching it off commits the queued writes in one
     * transaction per database and returns whether all of them succeeded.
     */
    public synchronized boolean setTransactionMode(boolean transactionMode) {
        boolean result = true;
        if (transactionMode) {
            // Switching on while it is already on drops whatever was queued so far.
            transactionQueue.clearPendingTransactions();
        } else if (this.transactionMode) {
            result = transactionQueue.commitPendingTransactions();
            // The queue is emptied even when the commit fails, so failed writes are not tried
            // again by a later commit.
            transactionQueue.clearPendingTransactions();
        }
        // The flag is still on while the queue commits, so an insert, update or delete reached
        // from the commit runs at once only if it passes inTransaction as true.
        this.transactionMode = transactionMode;
        return result;
    }

    /**
     * The user that writes are made for: the AG user of the open screens.
     */
    private AgUser getUser() {
        // Null when no LayoutActivity instance exists, and the null user is then passed on to the
        // request service.
        return LayoutActivity.instance != null ? LayoutActivity.instance.getCurrentUser() : null;
    }

    /**
     * Adds an entry to the table. In transaction mode the entry is queued unless the call comes
     * from the running transaction (inTransaction).
     */
    public boolean insert(String databaseName, String tableName, Table table, Map<String, Object> values, boolean inTransaction) {
        // A queued write reports true at once; whether it worked is known only from the result of
        // setTransactionMode(false).
        if (transactionMode && !inTransaction) {
            transactionQueue.addPendingTransaction(transactionQueue.new Transaction(databaseName, tableName, table, values, null, getUser()));
            return true;
        }
        try {
            getRequestService(databaseName).addEntry(table, values, getUser(), databaseName);
            return true;
        } catch (Exception e) {
            // Any exception from the request service is logged and turned into false, so callers
            // see only the boolean.
            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "insert into " + tableName + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Changes the entry whose id is the "_id" value.
     */
    public boolean update(String databaseName, String tableName, Table table, Map<String, Object> values, boolean inTransaction) {
        // Read before the mode check so that the queued transaction carries the entry id too; a
        // missing "_id" gives null.
        String entryId = (String) values.get("_id");
        if (transactionMode && !inTransaction) {
            transactionQueue.addPendingTransaction(transactionQueue.new Transaction(databaseName, tableName, entryId, table, values, getUser()));
            return true;
        }
        try {
            // table.getId() sits inside the try, so a null table is logged and reported as false
            // instead of being thrown.
            getRequestService(databaseName).updateEntryValues(entryId, table.getId(), values, getUser(), databaseName);
            return true;
        } catch (Exception e) {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "update of " + entryId + " failed: " + e.getMessage());
            return false;
        }
    }

    public boolean delete(String databaseName, String entryKey, boolean inTransaction) {
        if (transactionMode && !inTransaction) {
            // A delete is queued with only the database name and the entry key.
            transactionQueue.addPendingTransaction(transactionQueue.new Transaction(databaseName, entryKey));
            return true;
        }
        try {
            getRequestService(databaseName).deleteEntryById(entryKey, getUser());
            return true;
        } catch (Exception e) {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "delete of " + entryKey + " failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs a view query (see {@link Query}); queries are never queued. Start keys make it a
     * range query.
     */
    public DtRows query(String databaseName, String tableName, String columns, String selection, List<Object> selectionArgs,
                        String groupBy, String orderBy, int limit, boolean inTransaction, List<Object> startKeys) {
        // An orderBy that names no QueryType makes valueOf throw IllegalArgumentException, which
        // is not caught here.
        QueryType queryType = orderBy != null ? QueryType.valueOf(orderBy) : QueryType.REGULAR;
        // The arguments are reordered for the executor: the start keys follow the keys, the limit
        // comes before the fixed -1, and groupBy and columns come last.
        return getQueryStore(databaseName).queryDocumentsPaged(selection, selectionArgs, startKeys, queryType, limit, -1, groupBy, columns);
    }

    /**
     * Runs the current app's view query with these keys, e.g. to find the row of a pointer. The
     * views emit the table id before the keys; null keys give all rows.
     */
    public DtRows executeQuery(List<Object> keys, String tableName, String queryName, String sourceTable, QueryType queryType,
                               String lightQueryColumnString) {
        String appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        // With a null tableName the keys are passed on unchanged.
        if (keys != null && tableName != null) {
            // The keys are copied first so the caller's list stays unchanged; for example, keys
            // ["A", 7] for table "T" become ["T", "A", 7].
            keys = new ArrayList<Object>(keys);
            keys.add(0, tableName);
        }
        // The query always runs on the current app's database, with limit 0, no start keys and no
        // group-by.
        return getQueryStore(appId).queryDocumentsPaged(queryName, keys, null, queryType, 0, -1, null, lightQueryColumnString);
    }
}
