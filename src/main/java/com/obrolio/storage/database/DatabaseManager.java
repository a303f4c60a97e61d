/*
 * Opens one Couchbase Lite manager and hands out its databases by logical id, mapping "system" to
 * itself and any other id to an "app_" name, and sets each database it hands out to keep one
 * revision level and to log and purge on every change. Setup registers shared map views and the
 * "$pushAll" push filter on the system database and on each database of the current app, and can
 * rebuild them when a view is found missing. A reset path waits for configuration-replicated
 * broadcasts from apps with a local folder, counting them down in shared fields; at zero it
 * deletes the databases and related preferences and broadcasts that the reset finished. Static
 * helpers collect unique-key column groups, purge revisions, set library log levels and fetch a
 * document count from the server.
 */
package com.obrolio.storage.database;

import android.content.Intent;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.Manager;
import com.couchbase.lite.ManagerOptions;
import com.couchbase.lite.ReplicationFilter;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;
import com.couchbase.lite.internal.RevisionInternal;
import com.couchbase.lite.router.URLStreamHandlerFactory;
import com.couchbase.lite.support.CouchbaseLiteHttpClientFactory;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgAppAndroid;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage2.AppFiles;
import com.obrolio.logging.Logger2;
import com.obrolio.receivers.BroadcastedIntentEventListener;
import com.obrolio.receivers.BroadcastsIntentHandler;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.resources.ResourceManager;
import com.obrolio.services.AgUserService;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.ConfigSetDeployer;
import com.obrolio.storage.ReplicationFilterParser;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.TableTemplateRegistry;
import com.obrolio.storage.replication.ReplicatorController;
import com.obrolio.storage.query.QueryParams;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.DialogHelper;
import com.obrolio.widgets.GnLogin;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Implements the broadcast listener so that newBroadcastIntentArrived can drive the reset
 * countdown once startBroadcastListening has registered this instance.
 */
public class DatabaseManager implements BroadcastedIntentEventListener {

    private static String TAG = "com.obrolio.storage.database.DatabaseManager";
    private Manager manager;
    private ArrayList<String> names = new ArrayList<String>();
    /**
     * Maps "table|column" keys to the column's "uniqueInside" setting list; filled by
     * registerUniqueViews only for unique columns that carry that setting.
     */
    HashMap<String, ArrayList<HashMap>> uniqueConstraints = new HashMap<>();
    /**
     * One change listener per database name, created lazily so each database name gets its
     * listener added once.
     */
    private HashMap<String, Database.ChangeListener> changeListeners = null;

    static {
        // Runs once when the class loads, before this class builds any manager or replicator.
        URLStreamHandlerFactory.registerSelfIgnoreError();
    }

    public static HashMap<String, Table> tables = new HashMap<>();

    public boolean ready;

    /**
     * Construction does all setup at once, so StorageManager must already hold an activity and the
     * current app must be known; otherwise the exceptions are printed and the manager or setup is
     * left incomplete.
     */
    public DatabaseManager() {

        initialize();

    }

    /**
     * Order matters: the manager must exist before setUpDatabases, which opens every database
     * through getDatabase.
     */
    public void initialize() {

        openManager();
        setUpDatabases();

    }

    /**
     * Registers the system views and push filter, then refreshes views and
     * push filter of every database of the current app
     */
    public void setUpDatabases() {

            // The system database gets its views and filter first; an exception anywhere in the
            // loop below stops it for the remaining app databases.
            registerSystemViews();
            registerSystemPushFilter();

            try {
                for (String applicationName : ReplicatorController
                        .collectAppDatabaseNames(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
                    // getDatabase opens or creates the database and attaches its change listener,
                    // so each app database is ready before its views and filter are set.
                    Database currentDb = getDatabase(applicationName);

                    registerAppViews(currentDb);
                    deleteObsoleteViews(currentDb);
                    registerPushFilter(currentDb);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * opens the {@link Manager Couchbase lite manager}
     */
    private void openManager() {

        // The manager is built only on the first call; later calls reuse it but still replace the
        // default HTTP client factory and reapply the logging levels.
        try {
            if (manager == null) {
                AndroidContext androidContext =
                        new AndroidContext(StorageManager.getInstance().getActivity().getApplicationContext());

                ManagerOptions managerOptions = new ManagerOptions();
                // One executor thread per CPU core plus one, for example 5 threads on a 4-core
                // device.
                managerOptions.setExecutorThreadPoolSize(DeviceUtils.getNumberOfCores() + 1);

                manager = new Manager(androidContext, managerOptions);

            }

            // This must follow the manager's creation because getDatabase uses the manager; every
            // HTTP client the manager makes by default then keeps its cookies in the system
            // database's cookie store.
            CouchbaseLiteHttpClientFactory factory = new CouchbaseLiteHttpClientFactory(getDatabase("system").getPersistentCookieStore());

            manager.setDefaultHttpClientFactory(factory);
            configureLogging();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * "system" stays as is; any other id loses every "$" and is lower-cased behind "app_", so
     * "$Sales" becomes "app_sales". Ids that differ only in case or "$" signs therefore share one
     * database, and a null id throws NullPointerException.
     */
    private static String databaseName(String name) {
        String databaseName = "";
        if (name.equals("system")) {
            databaseName = "system";
        } else {
            databaseName = "app_" + name.replace("$","").toLowerCase();
        }
        return databaseName;
    }

    /**
     * deletes deprecated views which are not in use anymore
     *
     * @param db the {@link Database Couchbase lite database}
     */
    private void deleteObsoleteViews(Database db) {

        // A null database is ignored.
        if (db == null) return ;

        try {
            // The eight view deletions run inside one try, so an exception on one skips all the
            // deletions after it.
            View view = db.getView("CouchDbTable/by_company_and_name");
                view.delete();

            view = db.getView("Map/by_tableId");
                view.delete();

            view = db.getView("Map/with_references");
                view.delete();

            view = db.getView("Map/find_referrers");
                view.delete();

            view = db.getView("CouchDbAgUser/by_userId");
                view.delete();

            view = db.getView("UniqueResult/getUniqueResults");
                view.delete();

            view = db.getView("ConfigurationSet/by_company_and_version");
                view.delete();

            view = db.getView("FileContainer/usageStatistic");
                view.delete();


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void registerSystemViews() {

        try {
            Logger2.logOther(TAG, "Registering internal system views");
            // System views are created through a ViewManager built with the "AgViews" name, as for
            // app databases; an exception in any create call skips the remaining ones.
            ViewManager viewManager = new ViewManager(getDatabase("system"), "AgViews");

            viewManager.createLatestVersionView();
            viewManager.createConfigurationSetByNameNoCompanyView();
            viewManager.createConfigurationSetByAppIdView();
            viewManager.createLauncherCommandsView();
            viewManager.createLauncherPreparedCommandsView();
            viewManager.createAnonymousCommandExecutionRequestsView();
            viewManager.createForDeleteCommandExecutionRequestsView();
            viewManager.createModificationRequestsByOriginalDocIdView();
            viewManager.createByCompanyAndAppIdAndNameView();
            viewManager.createByCompanyAndAppIdView();
            viewManager.createDocumentsByTableIdView();
            viewManager.createTranslationsByTableAndResourceIdView();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * App databases get a subset of the system views plus the document-referrals view, which
     * registerSystemViews does not create.
     */
    private void registerAppViews(Database db) {

        try {
            Logger2.logOther(TAG, "Registering internal app views");
            if (db != null) {
                ViewManager viewManager = new ViewManager(db, "AgViews");
                viewManager.createByCompanyAndAppIdAndNameView();
                viewManager.createByCompanyAndAppIdView();
                viewManager.createModificationRequestsByOriginalDocIdView();
                viewManager.createDocumentReferralsView();
                viewManager.createDocumentsByTableIdView();
                viewManager.createTranslationsByTableAndResourceIdView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the filter installed as "$pushAll": a revision is pushed only when its $type is
     * "file", or "request" with ready true and a company set. For example $type "request" with
     * ready "true" and no company is held back and logged with NO COMPANY, while ready "false" is
     * held back without that check. Every other case, including any exception, returns false.
     */
    private ReplicationFilter createPushFilter() {

        return new ReplicationFilter() {

            @Override
            public boolean filter(SavedRevision revision, Map<String, Object> params) {

                try {

                    try {
                        // A NullPointerException from getProperties is handled below as an
                        // unreadable revision; a plain null result just rejects the revision.
                        if (revision.getProperties() == null) {
                            Log.i("pushFilter", "1: " + revision.getId() + " : false");
                            return false;
                        }
                    } catch (NullPointerException ex) {
                        // unreadable revision: restart the push replications of all databases
                        ReplicatorManager.getInstance().remove("replicatorPushAll", getDatabase("system"));

                        // The system push replicator is removed, rebuilt with the "$pushAll"
                        // filter name so this same filter applies to it, then registered and
                        // started under the same "replicatorPushAll" key.
                        Replicator push = new Replicator(
                                getDatabase("system"), "replicatorPushAll",
                                Replicator.ReplicationDirection.PUSH,
                                Replicator.DataScope.TABLEANDDATA,
                                true,null,"$pushAll",null);

                        ReplicatorManager.getInstance().register("replicatorPushAll", push);
                        ReplicatorManager.getInstance().start("replicatorPushAll", getDatabase("system"));

                        // The same remove, rebuild, register and start is repeated for every
                        // database of the current app; the revision that triggered it is still
                        // rejected.
                        for (String appName : ReplicatorController
                                .collectAppDatabaseNames(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {

                            ReplicatorManager.getInstance().remove("replicatorPushAll", getDatabase(appName));

                            push = new Replicator(
                                    getDatabase(appName), "replicatorPushAll",
                                    Replicator.ReplicationDirection.PUSH,
                                    Replicator.DataScope.TABLEANDDATA,
                                    true,null,"$pushAll",null);

                            ReplicatorManager.getInstance().register("replicatorPushAll", push);
                            ReplicatorManager.getInstance().start("replicatorPushAll", getDatabase(appName));

                        }

                        return false;
                    }

                    // A missing $type rejects the revision; the equals calls on the type below
                    // rely on this check.
                    if (revision.getProperties().get("$type") == null) {
                        Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : false");
                        return false;
                    }

                    boolean isRequest = revision.getProperties().get("$type").equals("request");
                    boolean isFile = revision.getProperties().get("$type").equals("file");
                    boolean isReady = false;

                    if (isRequest) {
                        // ready is read through toString and parseBoolean, so a boolean true or
                        // the string "true" in any case counts; a missing ready field throws here
                        // and the outer catch rejects the revision.
                        isReady = Boolean.parseBoolean(revision.getProperties().get("ready").toString());
                        if(isReady && revision.getProperties().get("company") == null) {
                            Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : false NO COMPANY");
                            return false;
                        }
                    }

                    // Passes only for isFile or (isRequest and isReady); a "file" revision passes
                    // with no ready or company check.
                    if (!(isFile || (isRequest && isReady))) {
                        Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : false");
                        return false;
                    }

                    Log.i("pushFilter", revision.getSequence() + " : " + revision.getDocument().getId() + " : true");
                    return true;

                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        Log.i("pushFilter", "EXCEPTION: " + revision.getId() + " : false");
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    return false;
                }
            }

        };
    }

    /**
     * The name "$pushAll" is the same one the replicators rebuilt in createPushFilter ask for.
     */
    private void registerPushFilter(Database appDb) {

        if (appDb != null) {
            appDb.setFilter("$pushAll", createPushFilter());
        } else {
            Logger2.logGroup(Logger2.LogGroup.DATABASE,TAG, "EXCEPTION: registerPushFilters() applicationDb is NULL!");
        }
    }
    /**
     * getDatabase runs twice here; each call also reaches attachChangeListener, which adds a
     * listener only for a database name not seen before.
     */
    private void registerSystemPushFilter() {

        if (getDatabase("system") != null) {
            getDatabase("system").setFilter("$pushAll", createPushFilter());
        } else {
            Log.e(TAG, "EXCEPTION: registerPushFilters() systemDb is NULL!");
        }
    }

    /**
     * Builds or updates the map view for a query schema in the database of the given application
     * id, using the same "AgViews" name as the other views.
     */
    public void createQueryView(QuerySchema q, String applicationId) {

        ViewManager viewManager = new ViewManager(getDatabase(applicationId), "AgViews");
        viewManager.createUpdateView(q, applicationId);
    }

    /**
     * returns {@link Database database} according {@link String database id}
     *
     * @param id of required database
     * @return {@link Database required database}
     */
    public Database getDatabase(String id) {
        // Returns the open database, or creates it when missing; returns null when the library
        // throws CouchbaseLiteException.
        Database database = null;
        try {
            String databaseName = databaseName(id);
            database = manager.getExistingDatabase(databaseName);
            if (database == null) {
                database = manager.getDatabase(databaseName);
            }

            // Each time a database is handed out, its revision tree depth limit is set to 1.
            database.setMaxRevTreeDepth(1);

            // Repeated lookups do not stack listeners, since attachChangeListener adds one only
            // per new database name.
            attachChangeListener(database);

        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            return null;
        }

        return database;

    }

    /**
     * Static, so it cannot use the shared manager: it builds a new Manager with the same options
     * as openManager and deletes the database only if it already exists. The result is null on
     * every path.
     */
    public static Database deleteDatabase(String id) {
        Database database = null;
        try {
            String databaseName = databaseName(id);

            AndroidContext androidContext =
                    new AndroidContext(StorageManager.getInstance().getActivity().getApplicationContext());
            ManagerOptions managerOptions = new ManagerOptions();
            managerOptions.setExecutorThreadPoolSize(DeviceUtils.getNumberOfCores() + 1);

            Manager manager = new Manager(androidContext, managerOptions);

            database = manager.getExistingDatabase(databaseName);

            if (database != null) {
                database.delete();
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Two modes. With no replication filters for the current app, each table template's unique
     * columns and unique-key groups get views in the given database under id. With filters, only
     * "app_" databases are handled, each matched to the filter whose name equals its suffix
     * ignoring case, or for an unnamed filter to the current app's own database; the tables listed
     * in that filter get views under the filter's name or the current app id.
     */
    public void registerUniqueViews(String id, Database database) {

        if (ReplicationFilterParser.getReplicationFilters(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), false).size() == 0) {
            // No templates means no views and no constraint entries.
            if (TableTemplateRegistry.getTemplates() == null) return;
            for (Map.Entry<String, TableTemplate> tableTemplateEntry : TableTemplateRegistry.getTemplates().entrySet()) {
                for (Column column : tableTemplateEntry.getValue().getColumns()) {
                    if (column.isUnique()) {
                        ArrayList unique =
                                (ArrayList) column.getSettings().get("uniqueInside");
                        if (unique != null) {
                            // Key example: table "Orders", column "code" gives "Orders|code"; a
                            // later put with the same key replaces the list.
                            String key = tableTemplateEntry.getValue().getName() + "|" + column.getName();
                            uniqueConstraints.put(key, unique);

                        }

                        // A single-column unique view is made for every unique column, whether or
                        // not it has a uniqueInside setting.
                        ViewManager viewManager = new ViewManager(database, "AgViews");
                        viewManager.createUniqueView(id, tableTemplateEntry.getValue().getName(), column.getName());
                    }
                }

                // This local map shadows the field of the same name; it holds key-to-column
                // groups, and each group gets a multi-column view.
                Map<String, List<String>> uniqueConstraints = collectUniqueKeys(tableTemplateEntry.getValue().getColumns());
                if (uniqueConstraints != null) {
                    for (Map.Entry<String, List<String>> uniqueConstraint : uniqueConstraints.entrySet()) {
                        ViewManager viewManager = new ViewManager(database, "AgViews");

                        viewManager.createUniqueListView(id, tableTemplateEntry.getValue().getName(), uniqueConstraint.getValue(), uniqueConstraint.getKey());
                    }
                }
            }
            return;
        }

        for (QueryParams q : ReplicationFilterParser.getReplicationFilters(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), false)) {
            if (!database.getName().startsWith("app_")) {
                continue;
            }
            String dbSuffix = getDatabaseSuffix(database);
            // The == test compares instances, so an unnamed filter applies only when getDatabase
            // returns the very object passed in.
            if ((q.getName() != null && q.getName().equalsIgnoreCase(dbSuffix))
                    || (q.getName() == null && getDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()) == database)) {

                for (String template : q.getItems()) {
                    String currentAppId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
                    if (q.getName() != null) {
                        currentAppId = q.getName();
                    }

                    // Table ids the table service does not know are skipped.
                    Table table = StorageManager.getInstance().getTableService(currentAppId).getTableById(template);
                    if (table == null) continue;

                    for (Column column : table.getColumns()) {
                        if (column.isUnique()) {
                            ArrayList unique = (ArrayList) column.getSettings().get("uniqueInside");
                            if (unique != null) {
                                String key = table.getName() + "|" + column.getName();
                                uniqueConstraints.put(key, unique);
                            }

                            ViewManager viewManager = new ViewManager(database, "AgViews");
                            viewManager.createUniqueView(currentAppId, table.getName(), column.getName());
                        }
                    }

                    Map<String, List<String>> uniqueConstraints = collectUniqueKeys(table.getColumns());
                    if (uniqueConstraints != null) {
                        for (Map.Entry<String, List<String>> uniqueConstraint : uniqueConstraints.entrySet()) {
                            ViewManager viewManager = new ViewManager(database, "AgViews");
                            viewManager.createUniqueListView(currentAppId, table.getName(), uniqueConstraint.getValue(), uniqueConstraint.getKey());
                        }
                    }
                }

            }
        }
    }

    /**
     * Groups column names by each unique key they list: column A with keys [k1] and column B with
     * [k1, k2] give {k1: [A, B], k2: [B]}. A name is added once per key even if listed twice.
     * Returns null, not an empty map, when no column has keys.
     */
    public static Map<String, List<String>> collectUniqueKeys(List<Column> columns) {
        Map<String, List<String>> keys = null;
        for (Column c : columns) {
            if (c.getUniqueKeys() != null && c.getUniqueKeys().size() > 0) {
                if (keys == null) keys = new HashMap<>();
                for (String key : c.getUniqueKeys()) {
                    if (!keys.containsKey(key)) {
                        keys.put(key, new ArrayList<String>());
                    }
                    if (!keys.get(key).contains(c.getName())) {
                        keys.get(key).add(c.getName());
                    }
                }
            }
        }

        return keys;
    }

    /**
     * Logs one line per view for each database of the current app; it creates no views.
     */
    public void logAllViews() {
        for (String appName : ReplicatorController
                .collectAppDatabaseNames(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {

            ViewManager viewManager = new ViewManager(getDatabase(appName), "AgViews");

            for (String viewName : viewManager.getViewNames()) {
                Logger2.logGroup(Logger2.LogGroup.DATABASE,TAG, "All VIEWS : " + appName + "/" + viewName);
            }
        }
    }

    /**
     * The listener is created and added only the first time a database name is seen; later calls
     * for that name do nothing.
     */
    private void attachChangeListener(final Database database) {

        if(changeListeners == null) {
            changeListeners = new HashMap<>();
        }

            if(changeListeners.get(database.getName()) == null) {

                 changeListeners.put(database.getName(), new Database.ChangeListener() {
                    @Override
                    public void changed(Database.ChangeEvent event) {
                        for (DocumentChange documentChange : event.getChanges()) {
                            // Each changed document first has revisions purged, then its revision
                            // is read back with its body for the log line.
                            purgeOldRevisions(database, documentChange.getDocumentId());
                            RevisionInternal revisionInternal = database.getDocument(documentChange.getDocumentId(), documentChange.getRevisionId(), true);

                            try {
                                StringBuilder log = new StringBuilder();

                                log.append("DOCCHANGE ")
                                        .append(event.getSource().getName())
                                        .append(": ");

                                // When the revision or its properties are missing, only the id and
                                // deleted flag of the added revision are logged.
                                if (revisionInternal == null || revisionInternal.getProperties() == null) {
                                    log.append("_id=")
                                            .append(documentChange.getAddedRevision().getDocID())
                                            .append(",isDeleted: ")
                                            .append(documentChange.getAddedRevision().isDeleted());

                                    Logger2.logGroup(Logger2.LogGroup.DATABASE,TAG, log.toString());
                                    continue;
                                }

                                log.append("_id=")
                                        .append(revisionInternal.getProperties().get("_id"))
                                        .append(",")
                                        .append("_rev=")
                                        .append(revisionInternal.getProperties().get("_rev"))
                                        .append(",");

                                // Every other property follows as key=value with a trailing comma,
                                // and null values print as "null", for example
                                // "_id=d1,_rev=r1,title=null,".
                                for (Map.Entry<String, Object> propertyEntry : revisionInternal.getProperties().entrySet()) {

                                    if (!propertyEntry.getKey().equals("_id") && !propertyEntry.getKey().equals("_rev")) {
                                        log.append(propertyEntry.getKey())
                                                .append("=")
                                                .append(propertyEntry.getValue() != null ? propertyEntry.getValue().toString() : "null")
                                                .append(",");
                                    }

                                }

                                Logger2.logGroup(Logger2.LogGroup.DATABASE,TAG, log.toString());
                            }catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                database.removeChangeListener(changeListeners.get(database.getName()));

                database.addChangeListener(changeListeners.get(database.getName()));

            }


    }

    /**
     * Uses getExistingDocument, so an unknown id yields null instead of a new document.
     */
    public Document getDocument(Database db, String docId) {
        return db.getExistingDocument(docId);
    }

    /**
     * Starts a reset countdown: every app of the signed-in user whose local folder exists adds one
     * to pendingCount and is reported to the configuration replicator as pending.
     * newBroadcastIntentArrived counts down and reads replicatedAppIds, which is set only here, so
     * this must run first.
     */
    public void startBroadcastListening() {
        pendingCount = 0;
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(this);
        replicatedAppIds = new HashSet<String>();
        // with no one signed in (the kiosk grid after its restart) there is no app to wait for
        for (AgAppAndroid app : GnLogin.loggedInUser != null ? GnLogin.loggedInUser.getApplications() : new ArrayList<AgAppAndroid>()) {
            // Apps without a local folder are not waited for.
            File appFile = AppFiles.INSTANCE.getAppFolder(new ObrolioApp(app.getName()));
            if (appFile.exists()) {
                pendingCount++;
                StorageManager.getInstance().getConfigurationReplicator().onAddPending(app.getName());
            }
        }
        // with no app to wait for, the databases are dropped at once, as after the last set came in
        if (pendingCount == 0) {
            dropDatabases(replicatedAppIds);
        }
    }

    /**
     * Number of apps still awaited; dropDatabases does the full reset only at zero. Example: two
     * app folders give 2, the first accepted broadcast leaves 1 and drops only "agdb", the second
     * reaches 0 and resets everything.
     */
    private int pendingCount = 0;
    /**
     * App ids whose configuration set was deployed; keeps the same app from being handled twice
     * and lists the app databases to delete.
     */
    private Set<String> replicatedAppIds = null;

    /**
     * The old "agdb" database is closed and deleted on every call, whatever the count.
     */
    private void dropDatabases(final Set<String> appIds) {
        try {
            Database db = manager.getExistingDatabase("agdb");
            if (db != null) {
                db.close();
                db.delete();
            }
            Logger2.logGroup(Logger2.LogGroup.DATABASE,TAG, " OLD 'agdb' database dropped.");
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        // The rest runs only once every awaited app has reported.
        if (pendingCount == 0) {
            // Deletes the activity's SQLite database file by name and clears stored preferences
            // under five prefixes, then resets the configuration replicator.
            StorageManager.getInstance().getActivity().deleteDatabase("obrolio.sqlite");

            AgPreferences.removeByPrefix("agUfR");
            AgPreferences.removeByPrefix("auid");
            AgPreferences.removeByPrefix("view_");
            AgPreferences.removeByPrefix("app_");
            AgPreferences.removeByPrefix("_PULL_FIRST_SEQUENCE_END");
            StorageManager.getInstance().getConfigurationReplicator().onReset();
            for (String appId : appIds) {
                // The app's own id joins its collected database names; being a set, it holds that
                // name once.
                Set<String> databaseNames = ReplicatorController.collectAppDatabaseNames(appId);
                databaseNames.add(appId);
                for (String databaseName : databaseNames) {
                    // A failed delete is printed and the loop goes on with the next database.
                    getDatabase(databaseName).close();
                    try {
                        getDatabase(databaseName).delete();
                        Logger2.logGroup(Logger2.LogGroup.DATABASE,TAG, "Databases dropped, configuration sets updated");
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();

                    }
                }
            }

            // The system database is dropped last, after all app databases.
            getDatabase("system").close();
            try {
                getDatabase("system").delete();
                Logger2.logGroup(Logger2.LogGroup.DATABASE,TAG, " System Databases dropped, configuration sets updated");
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }

            // Stores the reset time in milliseconds as the last sync time.
            AgPreferences.putLong("PREF_KEY_LAST_SYNC", new Date().getTime());

            // Broadcasts the reset-finished action to the gateway receiver, then shows the
            // localized reset message in a dialog.
            Intent i = new Intent(StorageManager.getInstance().getActivity(), IntentBroadcastReceiverGateway.class);
            i.setAction("com.obrolio.DB_RESET_FINISHED");
            StorageManager.getInstance().getActivity().sendBroadcast(i);

            DialogHelper.showErrorDialogWithOptions(
                    ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxResetDatabase"),
                    true, true);
        }

    }

    /**
     * Reacts only to configuration-replicated intents that carry no update-app extra and an app id
     * not yet handled; any other intent is ignored.
     */
    @Override
    public void newBroadcastIntentArrived(Intent intent) {

        if (intent.getAction() != null
                && intent.getAction().equals("com.obrolio.CONFIGURATION_REPLICATED")
                && intent.getStringExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP") == null
                && !replicatedAppIds.contains(intent.getStringExtra("appId"))) {
            // The app's configuration set id is looked up in the system configuration service;
            // only when one is found is it deployed and the app marked as handled.
            String deployByConfigId = StorageManager.getInstance().getConfigurationService("system").getConfigurationSetId(
                    intent.getStringExtra("appId"));
            if (deployByConfigId != null) {
                ConfigSetDeployer.deployById(deployByConfigId, false, false);
                replicatedAppIds.add(intent.getStringExtra("appId"));
            }
            // pendingCount drops for every accepted intent, whether or not a set was found, and
            // dropDatabases is tried again.
            pendingCount--;
            dropDatabases(replicatedAppIds);
        }
    }

    /**
     * Returns the part after the first underscore: "app_sales" gives "sales", "app_my_db" gives
     * "my_db", and a name with no underscore comes back whole because indexOf yields -1 and the
     * start becomes 0.
     */
    public static String getDatabaseSuffix(Database db) {
       return db.getName().substring(db.getName().indexOf("_") +1 , db.getName().length());
    }

    /**
     * A view that is missing or has no map version counts as absent; then all databases are set up
     * again and StorageManager refreshes its views. Any exception, including one from a null
     * database, is printed and ignored.
     */
    public void ensureViewExists(String applicationId, String viewName) {
        try {
            Database db = StorageManager.getInstance().getDatabaseManager().getDatabase(applicationId);
            View view = db.getExistingView(viewName);
            if (view == null || view.getMapVersion() == null) {
                Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                        "The view " + viewName + " does not exist in the database "
                                + db.getName() + "! Recreating all views!");
                setUpDatabases();
                StorageManager.getInstance().refreshViews();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Blocks the calling thread, polling every 500 ms until the login session supplies a value,
     * then asks the server for the active document count of the current app. Returns 0 on any
     * exception, a non-200 reply or an empty body.
     */
    public static int getReplicatorDocumentCount() {
        String ticket = null;
        while (ticket == null) {
            try {
                // The activity must be a LayoutActivity; otherwise the cast throws and 0 is
                // returned.
                ticket = ((LayoutActivity)StorageManager.getInstance()
                        .getActivity()).getLoginSession().getTicket();
                if (ticket == null) {
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG,
                            "getReplicatorDocumentsCount: ticket is missing... repeating...");
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG,
                        "getReplicatorDocumentsCount: ERROR 1!");
                e.printStackTrace();
                return 0;
            }
        }

        // For app id A the path is "api/channel/count?appId=A" passed through UrlBuilder, with
        // "&activeOnly=true" appended after building.
        String urlString = UrlBuilder.create("api/channel/count?appId="
                + ObrolioLauncherApplication.getInstance()
                .getCurrentApp().getAppId()).build();

        urlString += "&activeOnly=true";
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            // The session value goes into the Authorization header as it is, with no scheme
            // prefix.
            conn.setRequestProperty("Authorization", ticket);

            // Connecting and reading may each wait up to 20 seconds.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);

            conn.connect();
            if (conn != null && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {

                    StringBuilder sb =
                            AgUserService.readResponseBody(conn);
                    if (sb == null) {
                        Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG,
                                "getReplicatorDocumentsCount: Server returned no data");
                        return 0;
                    }

                    String response = sb.toString();

                    JSONObject jsonResult = new JSONObject(response);
                    // count is read through toString, so a JSON number or a numeric string both
                    // work; a body of {"count": 42} returns 42.
                    int count = Integer.parseInt(jsonResult.get("count").toString());

                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG,
                            "getReplicatorDocumentsCount: " + ObrolioLauncherApplication.getInstance()
                                    .getCurrentApp().getAppId() + " = " + count);
                    return count;
                } catch (Exception e) {
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG,
                            "getReplicatorDocumentsCount: " + conn.getURL().toString() + " | " +
                                    e.getMessage()+"\n" + (e.getCause() != null ? e.getCause().toString(): ""));
                    return 0;
                }
            } else {
                // A non-200 reply logs the error body and falls through to the final return of 0.
                StringBuilder s = AgUserService
                        .readErrorBody(conn);
                Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG,
                        "getReplicatorDocumentsCount: " + conn.getURL().toString() + " | " + s.toString());
            }
        } catch (Exception e) {
            Logger2.logGroup(Logger2.LogGroup.CONNECTION, TAG,
                    "getReplicatorDocumentsCount: ERROR 2!");
            e.printStackTrace();
        } finally {
            // The connection is closed on every path, including the early returns inside the try.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return 0;
    }

    /**
     * Enables/disables logging
     */
    public static void configureLogging() {
        // The "CouchBaseLibraryLogs" preference, false when unset, switches the same fifteen
        // library log tags between VERBOSE and ASSERT, the latter leaving only assert-level
        // messages.
        boolean couchbaseLogsEnabled = AgPreferences.getBoolean("CouchBaseLibraryLogs", false);
        if (couchbaseLogsEnabled) {
            Manager.enableLogging("CBLite", Log.VERBOSE);
            Manager.enableLogging("Sync", Log.VERBOSE);
            Manager.enableLogging("Batcher", Log.VERBOSE);
            Manager.enableLogging("SyncAsyncTask", Log.VERBOSE);
            Manager.enableLogging("RemoteRequest", Log.VERBOSE);
            Manager.enableLogging("View", Log.VERBOSE);
            Manager.enableLogging("Query", Log.VERBOSE);
            Manager.enableLogging("ChangeTracker", Log.VERBOSE);
            Manager.enableLogging("Router", Log.VERBOSE);
            Manager.enableLogging("Database", Log.VERBOSE);
            Manager.enableLogging("Listener", Log.VERBOSE);
            Manager.enableLogging("MultistreamWriter", Log.VERBOSE);
            Manager.enableLogging("BlobStore", Log.VERBOSE);
            Manager.enableLogging("SymmetricKey", Log.VERBOSE);
            Manager.enableLogging("Action", Log.VERBOSE);
        } else {
            Manager.enableLogging("CBLite", Log.ASSERT);
            Manager.enableLogging("Sync", Log.ASSERT);
            Manager.enableLogging("Batcher", Log.ASSERT);
            Manager.enableLogging("SyncAsyncTask", Log.ASSERT);
            Manager.enableLogging("RemoteRequest", Log.ASSERT);
            Manager.enableLogging("View", Log.ASSERT);
            Manager.enableLogging("Query", Log.ASSERT);
            Manager.enableLogging("ChangeTracker", Log.ASSERT);
            Manager.enableLogging("Router", Log.ASSERT);
            Manager.enableLogging("Database", Log.ASSERT);
            Manager.enableLogging("Listener", Log.ASSERT);
            Manager.enableLogging("MultistreamWriter", Log.ASSERT);
            Manager.enableLogging("BlobStore", Log.ASSERT);
            Manager.enableLogging("SymmetricKey", Log.ASSERT);
            Manager.enableLogging("Action", Log.ASSERT);
        }
    }

    /**
     * Runs for every document change through the listener. If the document's revision history
     * holds any revision whose id is not "0", it asks the database to purge revision id "0" of
     * that document, as the map {id: ["0"]}; a missing document or history returns at once.
     */
    public static void purgeOldRevisions(Database db, String id) {
        try {
            if (db.getExistingDocument(id) == null || db.getExistingDocument(id).getRevisionHistory() == null) return;
            boolean hasOldRevisions = false;

            for (SavedRevision revision : db.getExistingDocument(id).getRevisionHistory()) {
                if (!revision.getId().equals("0")) {
                    hasOldRevisions = true;
                    break;
                }
            }

            if (hasOldRevisions) {
                List<String> oldRevisionsId = new ArrayList<String>();
                oldRevisionsId.add("0");

                HashMap<String, List<String>> map = new HashMap<>();
                map.put(id, oldRevisionsId);

                db.purgeRevisions(map);
            }
        } catch (Exception ex) {
            // failures are ignored
        }
    }

}
