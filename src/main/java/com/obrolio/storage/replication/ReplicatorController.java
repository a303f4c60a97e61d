/*
 * Drives Couchbase Lite replication for the launcher. It builds channel lists for named pull
 * replicators, registers and starts them through the ReplicatorManager singleton, and reacts to
 * the manager's stop, progress, idle and unauthorized callbacks. The initial sync is a chain: a
 * one-shot table pull per app database, whose stop starts a one-shot data pull, whose stop waits
 * on background threads until every data first-run pull has finished. The chain then reindexes
 * views, writes a per-user, per-app sync marker to AgPreferences and switches to continuous table,
 * data and update-request pulls. A 401 error triggers an SSO re-login whose result, handled in
 * processFinish, fetches the user again and restarts unauthorized replicators; other errors wait
 * for network and restart the pull replicators.
 */
package com.obrolio.storage.replication;

import android.content.Intent;

import com.couchbase.lite.Database;
import com.couchbase.lite.View;
import com.couchbase.lite.replicator.RemoteRequestResponseException;
import com.couchbase.lite.replicator.Replication;
import com.couchbase.lite.store.Store;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.talrovik.ag.storage.couch.error.ErrorCodeException;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.inviu.ag.replication.ReplicationTargetResolver;
import com.talrovik.inviu.ag.replication.ReplicationTargets;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.storage2.AppFiles;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.TrafficLogger;
import com.obrolio.receivers.IntentBroadcastReceiverGateway;
import com.obrolio.services.ReplicationNotifier;
import com.obrolio.services.SerialNumberManager;
import com.obrolio.services.async.GenericCallback;
import com.obrolio.services.address.AsyncSsoLogin;
import com.obrolio.services.address.AsyncUserFetch;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.ReplicationFilterParser;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.query.QueryParams;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.database.Replicator;
import com.obrolio.storage.database.ReplicatorManager;
import com.obrolio.storage.sync.SyncCallbacks;
import com.obrolio.storage.database2.UserRecord;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.DatabaseCleanup;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.NetworkUtils;
import com.obrolio.utils.XmlUtils;
import com.obrolio.widgets.GnLogin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Adapter class, controlling replications.
 */
public class ReplicatorController implements GenericCallback, SyncCallbacks, Replicator.ReplicationListener, Replicator.IdleListener
{
    /**
     * Set to DatabaseManager.getReplicatorDocumentCount() by a background thread started from
     * startPullReplicator, and only while it is still 0, a user is logged in and no sync marker
     * exists for that user and the current app. It is static, so every instance shares it, and
     * once it is nonzero this class does not recompute it.
     */
    public static int firstRunState;

    /**
     * Counts progress events of data pulls that have not completed yet. It is static and shared by
     * every data replicator, and it is reset to 0 when a first-run or continuous data pull starts
     * and after each reindex in onDataChange.
     */
    private static long pendingChangeCount = 0L;

    private static final String logTag = "com.obrolio.storage.replication.ReplicatorController";

    /**
     * Set true after an SSO login task is launched in refreshUnauthorizedSync, and back to false
     * when its SsoUser result arrives in processFinish.
     */
    private boolean authRefreshing = false;
    /**
     * Set true once the user fetch with the new ticket has been queued, and false when the
     * AgUserAndroid result arrives. refreshUnauthorizedSync starts a new login unless this flag
     * and authRefreshing are both true.
     */
    private boolean ssoUserRefreshed = false;
    private HashSet<Replication> replications = new HashSet<>();
    /**
     * Supplies databases by name and the ready flag; the start methods that check ready do nothing
     * while it is true.
     */
    private DatabaseManager storageProvider;

    /**
     * Builds the preference key that marks a finished first run for a user and app, with slashes
     * removed from the app id, so userId "u1" with appId "a/b" gives "agUfRu1ab". markFirstRunDone
     * writes this key and checkConflict tests for it; startPullReplicator also tests for it
     * directly.
     */
    public static String buildSyncMarkerKey(String userId, String appId) {
        return "agUfR" + userId + appId.replace("/", "");
    }

    /**
     * Registers this instance with the ReplicatorManager singleton through both addListener and
     * addStateListener, so the callbacks of the Replicator listener interfaces it implements reach
     * it. Every new instance adds itself again.
     */
    public ReplicatorController(DatabaseManager storageProvider) {
        this.storageProvider = storageProvider;
        ReplicatorManager.getInstance().addListener(this);
        ReplicatorManager.getInstance().addStateListener(this);
    }

    /**
     * Receives the results of the async tasks started here: an SsoUser from AsyncSsoLogin and an
     * AgUserAndroid from AsyncUserFetch. Each result is serialized with the shared Jackson
     * ObjectMapper and stored on the matching UserStore record if that record exists. When
     * serialization fails, the stack trace is printed and null is stored instead.
     */
    @Override
    public <T> void processFinish(T result) {
        String json = null;
        if (result instanceof SsoUser) {
            authRefreshing = false;
            SsoUser ssoUser = (SsoUser) result;
            // The SsoUser branch continues only when getError() returns a non-null value other
            // than "fail". Otherwise only authRefreshing changes and no user fetch starts.
            if ((ssoUser.getError() != null) && (!ssoUser.getError().equals("fail"))) {
                if (UserStore.findUserById(ssoUser.getUserId().toString()) != null) {
                    try {
                        json = ObrolioLauncherApplication.objectMapper.writeValueAsString(ssoUser);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                    // The SsoUser JSON goes into the fifth argument of updateUser and the
                    // AgUserAndroid JSON, below, into the sixth; the remaining arguments are null.
                    UserStore.updateUser(ssoUser.getUserId().toString(), ssoUser.getUserName(), null, null, json, null);
                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "SsoUser updated");
                }

                // Fetch the ag user with the new ticket
                new AsyncUserFetch(this, 1, ssoUser.getTicket()).executeOnExecutor(ObrolioLauncherApplication.getExecutor(), UrlBuilder.create("api/ag/user?launcherVersion=" + String.valueOf(DeviceUtils.getAppVersionCode()) + "&deviceSerialNumber=" + SerialNumberManager.getSerialNumber()).build());
                // Set only after the fetch has been queued. Because authRefreshing is already
                // false at this point, this flag alone does not stop refreshUnauthorizedSync from
                // starting another login.
                ssoUserRefreshed = true;
            }
        } else if (result instanceof AgUserAndroid) {
            ssoUserRefreshed = false;
            AgUserAndroid agUser = (AgUserAndroid) result;
            try {
                json = ObrolioLauncherApplication.objectMapper.writeValueAsString(agUser);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            if (UserStore.findUserById(agUser.getUserId()) != null) {
                UserStore.updateUser(agUser.getUserId(), agUser.getUserName(), null, null, null, json);
                Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "AgUser updated");
            }
            Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "Replication details refreshed");
            // The restart is requested after the AgUserAndroid record has been stored, which ends
            // the refresh cycle that a 401 started.
            ReplicatorManager.getInstance().restartUnauthorized();
        }
    }

    /**
     * Collects the channels a pull replicator has to use.
     *
     * @return List of channels or null on error.
     */
    private List<String> buildChannelList(String replicatorName, AgUserAndroid user, String appId) {
        // Maps a replicator name to its channel names. Names not listed fall to default and give
        // an empty list, which startPullReplicator treats like null and skips. Any exception
        // outside the data case, including one from the geofence table lookup, reaches the outer
        // catch and returns null.
        try {
            List<String> channels = new ArrayList<>();
            switch (replicatorName) {
                case "replicatorPullAllTablesFirstRun":
                case "replicatorPullAllTablesContinuous":
                    // For company "c1" and appId "app1" the channel is "apptables_c1_app1". A null
                    // user, company or appId leaves the list empty.
                    if ((user != null) && (user.getCompany() != null) && (appId != null)) {
                        if ((appId != null) && appId.equals("IIoTDevicesMngTool")) {
                            channels.add("apptables_mainUser_" + appId);
                        } else {
                            channels.add("apptables_" + user.getCompany() + "_" + appId);
                        }
                    }
                    break;
                case "replicatorPullAllSystemTablesContinuous":
                    // Unlike the case above, the IIoTDevicesMngTool channel here is added without
                    // needing a user.
                    if ((appId != null) && appId.equals("IIoTDevicesMngTool")) {
                        channels.add("apptables_mainUser_" + appId);
                    } else if ((user != null) && (user.getCompany() != null)) {
                        channels.add("apptables_" + user.getCompany() + "_system");
                    }
                    break;
                case "replicatorPullAllSystemDataGeofencesContinuous":
                    if ((user != null) && (user.getCompany() != null)) {
                        // The channel is "appdata_" plus the id of the system table
                        // SystemGeofences for the user's company.
                        channels.add("appdata_" + StorageManager.getInstance().getTableService("system").getTableByCompanyAndAppIdAndName(user.getCompany(), "system", "SystemGeofences").getId());
                    }
                    break;
                case "replicatorPullAllDataFirstRun":
                case "replicatorPullAllDataContinuous":
                    // Errors in this case are caught locally, so it returns whatever channels were
                    // added before the failure, possibly none, instead of null.
                    try {
                        if ((appId != null) && appId.equals("IIoTDevicesMngTool")) {
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__devices");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__customers");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__configurationFiles");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__model");
                            channels.add("appdata_mainUser__IIoTDevicesMngTool__useCase");
                            Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, appId + ": Channels = " + channels.size());
                        } else if (user != null) {
                            // Configuration and target resolution use the current app's id, while
                            // the table service is taken for the appId passed in.
                            ConfigurationType configuration = StorageManager.getInstance().getConfigurationService("system").getConfigurationType(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
                            ReplicationTargets targets = ReplicationTargetResolver.resolve(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId(), user.getUserId(), user.getCompany(), configuration, StorageManager.getInstance().getTableService(appId));
                            if ((targets != null) && (targets.getNames() != null)) {
                                Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, appId + ": Channels = " + targets.getNames().size());
                                channels.addAll(targets.getNames());
                            } else {
                                Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "Channels not created, data missing");
                            }
                        }
                    } catch (Exception e) {
                        // Errors about missing stored tables are not printed
                        if ((e.getMessage() != null) && (!e.getMessage().contains("have stored tables"))) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case "replicatorPullConfigurationSet":
                case "replicatorPullConfigurationSetUpdate":
                    if (appId != null) {
                        // For appId "app1" the channel is "app_app1"; with a null appId the list
                        // stays empty and nothing starts.
                        channels.add("app_" + appId);
                    } else {
                        Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "Channels not created, appId not provided");
                    }
                    break;
                case "replicatorPullCommands":
                    channels.add("launcher_generalCommands");
                    break;
                case "replicatorPullExecuteCommandsAll":
                    channels.add("launcher_companyCommands_all");
                    break;
                case "replicatorPullExecuteCommandsCompany":
                    if (user != null) {
                        channels.add("launcher_companyCommands_" + user.getCompany());
                    }
                    break;
                case "replicatorPullUpdateRequestsContinuous":
                    // The channel name includes this device's serial number from
                    // SerialNumberManager.
                    channels.add("launcher_entry_update_requests_" + SerialNumberManager.getSerialNumber());
                    break;
                case "replicatorPullDefaultAppTranslations":
                    channels.add("apptables_mainUser_resource");
                    channels.add("apptables_mainUser_system_resources");
                    channels.add("appdata_mainUser__system__ResourcesLanguages");
                    channels.add("appdata_mainUser__system__ResourcesFlavours");
                    channels.add("appdata_mainUser__system__ResourcesApplications");
                    break;
                case "replicatorPullGenericAppTranslationsData":
                    // Here appId carries a table id, passed by onStopped from the translation
                    // table lookups, not an app id.
                    channels.add("appdata_" + appId);
                    break;
                case "replicatorPullCurrentGenericAppTranslationsData":
                    channels.add("appdata_" + appId);
                    break;
                default:
                    break;
            }

            Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "Replicator:  " + replicatorName + ", collected channels: " + channels);
            return channels;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Start push replicators of the system database and of all app databases.
     */
    @Override
    public void startPushReplicators() {
        // Nothing starts while storageProvider.ready is true. The system database pushes with
        // scope SYSTEM and filter "$pushAll". Every app database from collectAppDatabaseNames then
        // pushes with scope TABLEANDDATA. All of them use the name replicatorPushAll, and each
        // database is passed to start.
        if (!storageProvider.ready) {
            // System push
            Replicator systemPushReplicator = new Replicator(storageProvider.getDatabase("system"), "replicatorPushAll", Replicator.ReplicationDirection.PUSH, Replicator.DataScope.SYSTEM, true, null, "$pushAll", null);
            ReplicatorManager.getInstance().register("replicatorPushAll", systemPushReplicator);
            ReplicatorManager.getInstance().start("replicatorPushAll", storageProvider.getDatabase("system"));

            // Push tableAndData of every app database
            String currentApp = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
            Set<String> databaseNames = collectAppDatabaseNames(currentApp);

            for (String databaseName : databaseNames) {
                Database appDatabase = StorageManager.getInstance().getDatabaseManager().getDatabase(databaseName);
                Replicator appDatabaseTableAndDataPushReplicator = new Replicator(appDatabase, "replicatorPushAll", Replicator.ReplicationDirection.PUSH, Replicator.DataScope.TABLEANDDATA, true, null, "$pushAll", null);
                ReplicatorManager.getInstance().register("replicatorPushAll", appDatabaseTableAndDataPushReplicator);
                ReplicatorManager.getInstance().start("replicatorPushAll", appDatabase);
            }
        }
    }

    /**
     * Start system tables, company commands and first run pull replicators.
     */
    @Override
    public void startPullReplicators() {
        // Starts the continuous system-table and company-command pulls on the system database,
        // then one first-run table pull per app database; each first-run pull continues the chain
        // in onStopped. Does nothing while storageProvider.ready is true.
        if (!storageProvider.ready) {
            // Commands - pull all launcher commands
            startSystemTablesPull();

            startCompanyCommandsPull();

            final String currentApp = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();

            Set<String> databaseNames = collectAppDatabaseNames(currentApp);

            for (String databaseName : databaseNames) {
                Database appDatabase = StorageManager.getInstance().getDatabaseManager().getDatabase(databaseName);

                startFirstRunPull(appDatabase, databaseName);
            }
        }
    }

    /**
     * Database names come from the names of the replication filters for currentApp, plus the
     * current app id unless it is "$defaultApp". The set drops duplicates, so filters named "a",
     * "b", "a" with current app "x" give {"a", "b", "x"}. A null filter list leaves only the
     * current app, and for "$defaultApp" the set can be empty.
     */
    public static HashSet<String> collectAppDatabaseNames(String currentApp) {
        // Extract all appIds (databases) from filters
        ArrayList<QueryParams> filterParamsList = ReplicationFilterParser.getReplicationFilters(currentApp, true);
        HashSet<String> databaseNames = new HashSet<>();

        if (filterParamsList != null) {
            for (QueryParams queryParams : filterParamsList) {
                if ((queryParams.getName() != null) && (!databaseNames.contains(queryParams.getName()))) {
                    databaseNames.add(queryParams.getName());
                }
            }
        }

        if (!ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().equals("$defaultApp")) {
            databaseNames.add(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
        }
        return databaseNames;
    }

    /**
     * Start "replicatorPullAllTablesFirstRun" replicator
     */
    public void startFirstRunPull(Database database, String databaseName) {
        // The table pull is one-shot, with the database name as appId. When it stops, onStopped
        // starts the data first-run pull for the same database.
        startPullReplicator(database, "replicatorPullAllTablesFirstRun", databaseName, Replicator.DataScope.TABLE, false);
    }

    public void startSystemTablesPull() {
        // appId is null here, so buildChannelList always takes the company branch and needs a
        // logged-in user with a company; otherwise nothing starts.
        startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullAllSystemTablesContinuous", null, Replicator.DataScope.SYSTEM, true);
    }

    public void startGeofencesPull() {
        // Within this class it is started from the first-run completion thread, and only when the
        // SystemGeofences table exists for the user's company.
        startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullAllSystemDataGeofencesContinuous", null, Replicator.DataScope.SYSTEM, true);
    }

    public void startContinuousTablesPull(Database database, String appId) {
        // Start appTables continuous replicator
        startPullReplicator(database, "replicatorPullAllTablesContinuous", appId, Replicator.DataScope.TABLE, true);

        // Registers the app's unique views after starting the continuous table pull, using the
        // same app id.
        storageProvider.registerUniqueViews(appId, database);
    }

    /**
     * Start "replicatorPullAllDataFirstRun" replicator
     */
    private void startFirstRunDataPull(Database database, String appId) {
        // Resets the shared change counter so that reindexing in onDataChange counts from the
        // start of this pull; any other running data pull shares the same counter.
        pendingChangeCount = 0;

        startPullReplicator(database, "replicatorPullAllDataFirstRun", appId, Replicator.DataScope.DATA, false);
    }

    /**
     * Start "replicatorPullAllDataContinuous" replicator
     */
    public void startContinuousDataPull(Database database, String appId) {
        pendingChangeCount = 0;

        startPullReplicator(database, "replicatorPullAllDataContinuous", appId, Replicator.DataScope.DATA, true);
    }

    /**
     * Start "replicatorPullCommands" replicator
     */
    @Override
    public void pause() {
        // Starts the continuous general launcher-commands pull on the system database, using the
        // fixed channel launcher_generalCommands.
        if (!storageProvider.ready) {
            startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullCommands", null, Replicator.DataScope.SYSTEM, true);
        }
    }

    /**
     * Start "replicatorPullExecuteCommandsAll" replicator
     */
    @Override
    public void resume() {
        if (!storageProvider.ready) {
            startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullExecuteCommandsAll", null, Replicator.DataScope.SYSTEM, true);
        }
    }

    /**
     * Start "replicatorPullExecuteCommandsCompany" replicator
     */
    @Override
    public void reset() {
        // Starts the same pull as startCompanyCommandsPull, but is skipped while
        // storageProvider.ready is true.
        if (!storageProvider.ready) {
            startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullExecuteCommandsCompany", null, Replicator.DataScope.SYSTEM, true);
        }
    }

    public void startCompanyCommandsPull() {
        // Unlike reset, this starts regardless of storageProvider.ready. The channel needs a
        // logged-in user; without one, nothing starts.
        startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullExecuteCommandsCompany", null, Replicator.DataScope.SYSTEM, true);
    }

    public void startUpdateRequestsPull(Database database) {
        // Continuous DATA-scope pull of this device's update requests into the given database. It
        // is started for each app database when its first run completes.
        if (!storageProvider.ready) {
            startPullReplicator(database, "replicatorPullUpdateRequestsContinuous", null, Replicator.DataScope.DATA, true);
        }
    }

    @Override
    public void cancel() {
        // The manager's registry is cleared first. Then every replication that Couchbase Lite
        // reports for each app database and for the system database is stopped; names for which
        // getDatabase returns null are skipped.
        ReplicatorManager.getInstance().clear();

        String currentApp = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();

        // Stop all active replications from database
        Set<String> databaseNames = collectAppDatabaseNames(currentApp);

        for (String databaseName : databaseNames) {
            if (storageProvider.getDatabase(databaseName) != null) {
                List<Replication> all = storageProvider.getDatabase(databaseName).getAllReplications();
                for (Replication activeReplication : all) {
                    activeReplication.stop();
                }
            }
        }

        if (storageProvider.getDatabase("system") != null) {
            List<Replication> all = storageProvider.getDatabase("system").getAllReplications();
            for (Replication activeReplication : all) {
                activeReplication.stop();
            }
        }
    }

    // Pull Replicators ==============================================================================================================================================================================================================================

    private void startPullReplicator(Database database, String replicatorName, String appId, Replicator.DataScope dataScope, boolean continuous) {
        // Only the first-run table pull, and only while firstRunState is 0, starts a thread that
        // records the replicator document count when no sync marker exists. That thread runs
        // alongside the channel building below, so firstRunState may still be 0 when this method
        // returns.
        if (replicatorName.equals("replicatorPullAllTablesFirstRun") && (firstRunState == 0)) {
            Thread firstRunCallThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if ((GnLogin.loggedInUser != null) && (!AgPreferences.containsPrefix(buildSyncMarkerKey(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())))) {
                        firstRunState = DatabaseManager.getReplicatorDocumentCount();
                    }
                }
            });
            firstRunCallThread.start();
        }

        // Channels depend on GnLogin.loggedInUser at call time. A null or empty list means nothing
        // is registered or started.
        List<String> channels = buildChannelList(replicatorName, GnLogin.loggedInUser, appId);

        if ((channels != null) && (channels.size() != 0)) {
            // A new Replicator is built on every call with these channels and appId; onStopped
            // later uses getFilterParams wherever it needs that app id.
            ReplicatorManager.getInstance().register(replicatorName, new Replicator(database, replicatorName, Replicator.ReplicationDirection.PULL, dataScope, continuous, channels, null, appId));
            ReplicatorManager.getInstance().start(replicatorName, database);
        } else {
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "Replicator: " + replicatorName + " channels are null. Not creating/starting pull replicator.");
        }
    }

    /**
     * Starts an SSO login only with a logged-in user, and not when authRefreshing and
     * ssoUserRefreshed are both true. Credentials come from the stored UserRecord: the user name
     * lowercased and trimmed, the access token and the password. A non-empty stored password
     * selects LoginType.NFC, otherwise USERPASS. The result returns through processFinish.
     */
    public void refreshUnauthorizedSync() {
        if ((GnLogin.loggedInUser != null) && (!authRefreshing || !ssoUserRefreshed)) {

            String currentUserId = GnLogin.loggedInUser.getUserId();
            UserRecord user = UserStore.findUserById(currentUserId);
            String userAccessToken = user.getAccessToken().toString();

            LoginData loginData = new LoginData(user.getUserName().toLowerCase().trim(), userAccessToken, user.getPassword());
            AsyncSsoLogin loginTask;
            if ((user.getPassword() != null) && (!user.getPassword().equals(""))) {
                loginTask = new AsyncSsoLogin(AsyncSsoLogin.LoginType.NFC, this, 1, true, true);
            } else {
                loginTask = new AsyncSsoLogin(AsyncSsoLogin.LoginType.USERPASS, this, 1, true, true);
            }

            Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "Unauthorized replicator detected, retrieval of new sync details.");
            loginTask.executeOnExecutor(ObrolioLauncherApplication.getExecutor(), loginData);
            authRefreshing = true;
        }
    }

    /**
     * An event counts when it carries no transition and its completed count differs from its
     * total, for example 120 of 300 changes. The counter is shared by all data pulls. The 501st
     * counted event since the last reset reindexes the views of the event's local database and
     * restarts the count.
     */
    private void onDataChange(Replication.ChangeEvent event) {
        // Reindex views after every 500 change events of an unfinished replication
        boolean needsReindexing = !(event.getTransition() != null) && !(event.getCompletedChangeCount() == event.getChangeCount());

        if (needsReindexing) {
            pendingChangeCount++;

            if (pendingChangeCount > 500) {
                pendingChangeCount = 0;

                reindexViews(event.getSource().getLocalDatabase());
            }
        }
    }

    /**
     * Gets triggered when a replicator is stopped.
     * If required, starts other replications, changes auth parameters or raises user interface notifications. Contains main logic needed.
     *
     * @param database   Database holding replication that stopped.
     * @param replicator Replicator that stopped.
     */
    @Override
    public void onStopped(final Database database, final Replicator replicator) {
        // Dispatches on the replicator name. The first-run cases continue the startup chain, the
        // configuration cases announce results by broadcast, and the translation cases start
        // follow-up pulls. Any other replicator that stopped with an error goes through
        // handleUnauthorized.
        String replicatorName = replicator.getReplicatorName();
        switch (replicatorName) {
            case "replicatorPullAllTablesFirstRun": {
                // The branch runs when there was no error, when a sync marker already exists for
                // the user and current app, or when handleUnauthorized finds a 401. The checks run
                // left to right and stop at the first true one. So handleUnauthorized is reached
                // only with an error and no marker, and for a non-401 error it blocks in
                // pullWhenOnline, then returns false and the branch is skipped.
                if ((replicator.lastError == null) || (checkConflict(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) || (handleUnauthorized(replicator, replicatorName, database))) {

                    ReplicatorManager.getInstance().stop(replicatorName, database);

                    Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "REPLICATOR_PULL_ALL_TABLES_FIRST_RUN complete.");

                    // App tables are replicated, start data first run replicator
                    storageProvider.registerUniqueViews(replicator.getFilterParams(), database);

                    // getFilterParams supplies the app id for the data first-run pull, so it
                    // targets the same database the table pull used.
                    ReplicatorController.this.startFirstRunDataPull(database, replicator.getFilterParams());

                    // Stores the current time in milliseconds as the last sync time.
                    AgPreferences.putLong("PREF_KEY_LAST_SYNC", (new Date().getTime()));
                }
                break;
            }
            case "replicatorPullAllDataFirstRun": {
                // Uses the same three-way check as the table case, with the same short-circuit
                // order and blocking behaviour for non-401 errors.
                if ((replicator.lastError == null) || (checkConflict(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) || (handleUnauthorized(replicator, replicatorName, database))) {
                    final String fReplicatorName = replicatorName;
                    final Database fDatabase = database;
                    final Replicator fReplicator = replicator;

                    // Records the first pull's checkpoint sequence before waiting;
                    // storePullFirstSequence writes it only once per database name.
                    storePullFirstSequence(fDatabase, fReplicator.getReplication());

                    // Wait for other replicators to finish, when all are done, continue. Do it asynchronously to prevent blocking the rest of the code during initial run
                    Thread allFirstRunWaiterThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Waits here because several app databases may run their own data
                            // first-run pull. The wait also continues while any of them has ended
                            // with an error and no sync marker exists for this user and app.
                            while (!allFirstRunDone()) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Reached once allFirstRunDone reports that all data first-run pulls
                            // have finished. It sends the progress broadcast with true, then
                            // pauses one second before announcing that reindexing starts.
                            ReplicationNotifier.sendProgressBroadcast(true);

                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            broadcastReindexingStart();

                            // Reindexing runs on a further thread. Every data first-run replicator
                            // that stops takes this path, so with several app databases
                            // reindexAllDatabases and the continuous starts below run once per
                            // database.
                            Thread firstRunCompleteWaiterThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    reindexAllDatabases();

                                    Replicator tmpReplicator = null;
                                    // Copies the manager's map and picks the first replicator
                                    // whose name ends with replicatorPullAllDataFirstRun, in the
                                    // copy's iteration order. Only the thread whose own replicator
                                    // is that one writes the sync marker, sends
                                    // FIRST_RUN_REPLICATION_COMPLETE and may start the geofence
                                    // pull.
                                    ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<>(ReplicatorManager.getInstance().getReplicators());
                                    for (Replicator tempReplicator : replicators.values()) {
                                        if (tempReplicator.getReplicatorName().endsWith("replicatorPullAllDataFirstRun")) {
                                            tmpReplicator = tempReplicator;
                                            break;
                                        }
                                    }

                                    if (replicator == tmpReplicator) {
                                        // Set first run done
                                        markFirstRunDone(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());

                                        Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "First run flag set for app: " + ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());

                                        Intent intent = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                                        intent.setAction("com.obrolio.FIRST_RUN_REPLICATION_COMPLETE");
                                        StorageManager.getInstance().getContext().sendBroadcast(intent);

                                        Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "Replicator: " + fReplicatorName + ", initial replication complete");

                                        // Waits in one-second steps until a user is logged in,
                                        // because the geofence table lookup below needs the user's
                                        // company.
                                        if (GnLogin.loggedInUser == null) {
                                            while (GnLogin.loggedInUser == null) {
                                                try {
                                                    Thread.sleep(1000);
                                                    Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "Waiting to receive user that logged in.");
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        // If table exists, pull geofences
                                        Table systemGeofences = StorageManager.getInstance().getTableService("system").getTableByCompanyAndAppIdAndName(GnLogin.loggedInUser.getCompany(), "system", "SystemGeofences");
                                        if (systemGeofences != null) {
                                            startGeofencesPull();
                                        }
                                    }

                                    // Every thread, whether or not it wrote the marker, stops its
                                    // own first-run replicator. It then starts the continuous
                                    // table, data and update-request pulls for its database.
                                    ReplicatorManager.getInstance().stop(fReplicatorName, fDatabase);

                                    // Start continuous replicators
                                    ReplicatorController.this.startContinuousTablesPull(database, fReplicator.getFilterParams());

                                    ReplicatorController.this.startContinuousDataPull(database, fReplicator.getFilterParams());

                                    // Pull update requests
                                    ReplicatorController.this.startUpdateRequestsPull(database);
                                }
                            });
                            firstRunCompleteWaiterThread.start();
                        }
                    });
                    allFirstRunWaiterThread.start();
                }
                break;
            }
            // Announces a replicated configuration set with the app id from the filter params and
            // a filter name built from "configurationSetReplicationFilter/configurationSet" plus
            // that id. For "app1" this gives
            // "configurationSetReplicationFilter/configurationSetapp1".
            case "replicatorPullConfigurationSet":
                Intent intent = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                intent.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                // Store app var to use after receiving intent
                intent.putExtra("appId", replicator.getFilterParams());
                intent.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicator.getFilterParams());
                StorageManager.getInstance().getContext().sendBroadcast(intent);

                break;
            // Sends the same action for the update pull, but with the update-app extra and without
            // the appId extra.
            case "replicatorPullConfigurationSetUpdate":
                Intent intent2 = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
                intent2.setAction("com.obrolio.CONFIGURATION_REPLICATED");
                intent2.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_UPDATE_APP", "");
                intent2.putExtra("INTENT_CONFIGURATION_REPLICATED_EXTRA_FILTER_NAME", "configurationSetReplicationFilter/configurationSet" + replicator.getFilterParams());
                StorageManager.getInstance().getContext().sendBroadcast(intent2);

                break;
            // Closes the translation store, then starts this same replicator again as a continuous
            // system pull, so each later stop of it repeats this case.
            case "replicatorPullDefaultAppTranslations":
                StorageManager.getInstance().getTranslationStore().close();

                // Pull application list and translations
                startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullDefaultAppTranslations", null, Replicator.DataScope.SYSTEM, true);

                // Pull generic in-app translations - all translation files for $defaultApp
                Table defaultWebAppTable = StorageManager.getInstance().getTableService("system").getTableByCompanyAndAppIdAndName("mainUser", "system", "obrolio_$defaultApp");
                // The generic translations pull uses the id of the mainUser system table
                // "obrolio_$defaultApp" as its channel source, and is skipped when that table is
                // missing.
                if (defaultWebAppTable != null) {
                    startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullGenericAppTranslationsData", defaultWebAppTable.getId(), Replicator.DataScope.SYSTEM, true);
                }

                // Pull in-app translations of current application
                if (ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().equals("$defaultApp")) {
                    // For "$defaultApp" the method returns here, skipping the current-app pull
                    // below.
                    return;
                }
                // The current app's table is found by the appName string read from common.xml in
                // the settings folder.
                Table webAppTable = StorageManager.getInstance().getTableService("system").getTableByCompanyAndAppIdAndName("mainUser", "system", XmlUtils.getStringResource(AppFiles.INSTANCE.getSettingsFolder().child("common.xml"), "appName"));
                // Pull app data of current application
                if (webAppTable != null) {
                    // A one-shot DATA pull into the current app's database; when it stops, the
                    // next case restarts it as continuous.
                    startPullReplicator(storageProvider.getDatabase(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), "replicatorPullCurrentGenericAppTranslationsData", webAppTable.getId(), Replicator.DataScope.DATA, false);
                }

                break;
            // Restarts the current app's generic translation pull as continuous, looking the table
            // up again by appName. A stop of the continuous pull re-enters this case and starts it
            // once more.
            case "replicatorPullCurrentGenericAppTranslationsData":
                // Start pulling generic translations of current app
                startPullReplicator(database, "replicatorPullCurrentGenericAppTranslationsData", StorageManager.getInstance().getTableService("system").getTableByCompanyAndAppIdAndName("mainUser", "system", XmlUtils.getStringResource(AppFiles.INSTANCE.getSettingsFolder().child("common.xml"), "appName")).getId(), Replicator.DataScope.DATA, true);

                break;
            default:
                // Any other replicator is acted on only when it stopped with an error.
                // handleUnauthorized then refreshes credentials for a 401, or waits for network
                // and restarts the pull replicators.
                if (replicator.lastError != null) {
                    handleUnauthorized(replicator, replicatorName, database);
                }
                break;
        }
    }

    @Override
    public void onUnauthorized(String replicatorName) {
        // Every replicator name takes the default branch: it logs, then calls
        // refreshUnauthorizedSync, which uses the two auth flags to decide whether a login starts.
        switch (replicatorName) {
            default:
                Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "Unauthorized replicator: " + replicatorName);
                refreshUnauthorizedSync();

                break;
        }
    }

    @Override
    public void onProgress(String replicatorName, Replication.ChangeEvent event, int progress, int max) {
        // Only the two data pulls feed the change counter in onDataChange; progress from other
        // replicators is ignored.
        switch (replicatorName) {
            case "replicatorPullAllDataFirstRun":
                onDataChange(event);
                break;
            case "replicatorPullAllDataContinuous":
                onDataChange(event);
                break;
            default:
                break;
        }
    }

    @Override
    public void onIdle(Replication.ChangeEvent event, String replicatorName) {
        // Only the push replicator's idle event is handled: maintenance may run, and then the push
        // replicator for that database is restarted.
        switch (replicatorName) {
            case "replicatorPushAll":
                // Clean up and compact the database at most once a day
                if (AgPreferences.getLong(event.getSource().getLocalDatabase().getName() + "_LAST_COMPACTION", 0L) < (new Date().getTime() - 86400000L)) {
                    AgPreferences.putLong(event.getSource().getLocalDatabase().getName() + "_LAST_COMPACTION", (new Date().getTime()));
                    DatabaseCleanup.executeModificationRequestsCleanup(event.getSource().getLocalDatabase());
                    DatabaseCleanup.purgeNonReplicatedTables(event.getSource().getLocalDatabase());
                    DatabaseCleanup.compactDatabase(event.getSource().getLocalDatabase(), GnLogin.loggedInUser.getUserId());
                }

                onChannelsCollected(null);

                TrafficLogger.logTraffic("ALL DOCS PUSHED");

                ReplicatorManager.getInstance().restart(replicatorName, event.getSource().getLocalDatabase());

                break;
            default:
                break;
        }
    }

    @Override
    public void addPending(String appId) {
        // One-shot pull of the channel "app_" plus appId into the system database. Its stop
        // broadcasts CONFIGURATION_REPLICATED with the app id.
        startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullConfigurationSet", appId, Replicator.DataScope.SYSTEM, false);
    }

    @Override
    public void removePending(String appId) {
        // One-shot update pull of the same channel; its stop broadcasts with the update-app extra
        // instead.
        startPullReplicator(storageProvider.getDatabase("system"), "replicatorPullConfigurationSetUpdate", appId, Replicator.DataScope.SYSTEM, false);
    }

    @Override
    public boolean checkConflict(String userId, String appId) {
        // Returns true when AgPreferences contains the marker prefix for this user and app.
        // onStopped and allFirstRunDone treat that as an earlier completed first run.
        String key = buildSyncMarkerKey(userId, appId);

        return AgPreferences.containsPrefix(key);
    }

    @Override
    public void release() {
        // Registers and starts a continuous push from the system database under
        // replicatorPushPreparedCommands with filter "$pushCommands"; a new Replicator is built on
        // each call.
        Replicator systemCommandsPushReplicator = new Replicator(storageProvider.getDatabase("system"), "replicatorPushPreparedCommands", Replicator.ReplicationDirection.PUSH, Replicator.DataScope.SYSTEM, true, null, "$pushCommands", null);
        ReplicatorManager.getInstance().register("replicatorPushPreparedCommands", systemCommandsPushReplicator);
        ReplicatorManager.getInstance().start("replicatorPushPreparedCommands", storageProvider.getDatabase("system"));
    }

    // ===============================================================================================================================================================================================================================================

    private void markFirstRunDone(String appId) {
        // Writes "1" under the sync marker key. Without a logged-in user nothing is written, and
        // failures are printed, not thrown.
        try {
            if (GnLogin.loggedInUser != null) {
                String key = buildSyncMarkerKey(GnLogin.loggedInUser.getUserId(), appId);

                AgPreferences.putString(key, "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void flush() {
        // Stop all data and tableAndData replicators
        ReplicatorManager.getInstance().removeReplicatorsOf(Replicator.DataScope.DATA);
        ReplicatorManager.getInstance().removeReplicatorsOf(Replicator.DataScope.TABLEANDDATA);

        Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "All data/tableAndData replicators stopped");
    }

    @Override
    public void retry() {
        // Stop all system replicators
        ReplicatorManager.getInstance().removeReplicatorsOf(Replicator.DataScope.SYSTEM);
        Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "All system replicators stopped");
    }

    /**
     * Tells the gateway receiver that view reindexing begins; the first-run thread sends it one
     * second after the progress broadcast.
     */
    private static void broadcastReindexingStart() {
        Intent intent = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        intent.setAction("com.obrolio.DB_REINDEXING_START");
        StorageManager.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Progress broadcast with the current and total document counts; broadcastReindexingIdle sends
     * -1 for both before the idle action.
     */
    public static void broadcastReindexingProgress(int current, int total) {
        Intent intent = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        intent.setAction("com.obrolio.DB_REINDEXING_PROGRESS");
        intent.putExtra("currentDocument", current);
        intent.putExtra("totalDocuments", total);
        StorageManager.getInstance().getContext().sendBroadcast(intent);
    }

    private static void broadcastReindexingIdle() {
        // Sends progress -1/-1 first and the idle action 250 ms later; the sleep blocks whichever
        // thread called reindexAllDatabases.
        broadcastReindexingProgress(-1, -1);

        // Execute after progress
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(StorageManager.getInstance().getContext(), IntentBroadcastReceiverGateway.class);
        intent.setAction("com.obrolio.DB_REINDEXING_IDLE");
        StorageManager.getInstance().getContext().sendBroadcast(intent);
    }

    /**
     * Collects every view of the database that has a map function and updates its index. It then
     * deletes mirrored documents unless the preference deleteMirrorDocuments_ plus the database
     * name is true, and logs the count and elapsed time. A null database makes the reflective
     * invoke throw NullPointerException, which is logged as a database not existing yet; other
     * errors are printed.
     */
    public static void reindexViews(Database database) {
        try {
            long offsetTime = System.currentTimeMillis();

            List<View> unindexedViews = new ArrayList<>();

            // Only views with a map function are collected. A view that throws is skipped, so the
            // remaining views are still indexed. Couchbase Lite 1.4.1 keeps the store's view list
            // protected.
            Method getStore = Database.class.getDeclaredMethod("getStore");
            getStore.setAccessible(true);
            for (String viewName : ((Store) getStore.invoke(database)).getAllViewNames()) {
                try {
                    View view = database.getView(viewName);

                    if (view.getMap() != null) {
                        unindexedViews.add(view);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Skip unindexable views
                }
            }

            if (unindexedViews.size() > 0) {
                // Indexes all collected views, each with the views of its design document.
                for (View view : unindexedViews) {
                    view.updateIndex();
                }
            }

            // Delete mirrored documents
            if (!AgPreferences.getBoolean("deleteMirrorDocuments_" + database.getName(), false)) {
                DatabaseCleanup.deleteMirrorDocuments(database);
            }

            // Elapsed time is logged in seconds; for example, 1530 ms logs 1.53.
            Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "REINDEXING views: " + unindexedViews.size() + " | time: " + ((double) (System.currentTimeMillis() - offsetTime) / 1000));
        } catch (NullPointerException npe) {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, logTag, "Database not existing yet, skipping reindexing.");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stores last sequence from initial pull
    private void storePullFirstSequence(Database database, Replication replication) {
        // Writes only when no value exists yet for this database, so later first-run completions
        // keep the first value. The value is the local database's last sequence for the
        // replication's remote checkpoint id, or "0" when there is none.
        if (AgPreferences.getString(database.getName() + "_PULL_FIRST_SEQUENCE_END", null) == null) {
            if (database.lastSequenceWithCheckpointId(replication.remoteCheckpointDocID()) != null) {
                AgPreferences.putString(database.getName() + "_PULL_FIRST_SEQUENCE_END", database.lastSequenceWithCheckpointId(replication.remoteCheckpointDocID()));
            } else {
                AgPreferences.putString(database.getName() + "_PULL_FIRST_SEQUENCE_END", "0");
            }
        }
    }

    /**
     * Removes replicator from collection against blocked database, wait for internet, then re-init replicators.
     *
     * @param replicatorName Name of replicator.
     */
    private void pullWhenOnline(String replicatorName, Database database) {
        // Remove replicator
        ReplicatorManager.getInstance().remove(replicatorName, database);

        // Wait for internet
        while (true) {
            // Waits in one-second steps on the calling thread until a network is connected, and
            // also Wi-Fi when the PREF_KEY_WIFI_ONLY preference is true; the loop has no other
            // exit. startPullReplicators then does nothing if storageProvider.ready is true.
            if (NetworkUtils.isNetworkConnected() && ((!AgPreferences.getBoolean("PREF_KEY_WIFI_ONLY", false) || DeviceUtils.isWifiConnected()))) {
                break;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Re-run pull replicators
        startPullReplicators();
    }

    /**
     * Checks state of all first run replicators.
     *
     * @return Returns true if all first run replications were executed.
     */
    private boolean allFirstRunDone() {
        // Looks only at replicators named replicatorPullAllDataFirstRun in a copy of the manager's
        // map. It returns false while any is running, or when any stopped with an error while no
        // sync marker exists; if there are no such replicators it returns true. Any exception,
        // including a null logged-in user during the marker check, gives false, so the caller
        // keeps polling.
        try {
            ConcurrentHashMap<String, Replicator> replicators = new ConcurrentHashMap<>(ReplicatorManager.getInstance().getReplicators());
            for (Replicator replicator : replicators.values()) {
                if (replicator.getReplicatorName().equals("replicatorPullAllDataFirstRun")) {
                    if (replicator.getReplication().isRunning()) {
                        // If replicator is running return false - not all first run replicators are done
                        return false;
                    } else if ((replicator.lastError != null) && (!checkConflict(GnLogin.loggedInUser.getUserId(), ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()))) {
                        // If replicator is not running, but returned error and no sync marker exists, return false - not all first run replicators are done
                        return false;
                    }
                }
            }

            // If no replicators are running, return true - all replications are done
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void reindexAllDatabases() {
        // Reindexes every database from collectAppDatabaseNames in turn, then sends the -1/-1
        // progress and idle broadcasts; a name with no database is skipped inside reindexViews.
        String currentApp = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        Set<String> databaseNames = collectAppDatabaseNames(currentApp);
        for (String databaseName : databaseNames) {
            Database appDatabase = StorageManager.getInstance().getDatabaseManager().getDatabase(databaseName);
            reindexViews(appDatabase);
        }

        broadcastReindexingIdle();
    }

    /**
     * Handles unauthorized replicators by refreshing sync details.
     *
     * @param replicator     Replicator that stopped.
     * @param replicatorName Name of replicator.
     * @param database       Database holding replication that stopped.
     * @return returns true if replicator was unauthorized.
     */
    private boolean handleUnauthorized(Replicator replicator, String replicatorName, Database database) {
        // Check error code
        int errorCode;
        // The code comes from RemoteRequestResponseException.getCode(), an ErrorCodeException's
        // getErrorCode() takes precedence, and any other error gives -1. A remote response with
        // code 500, or any other exception type, therefore leads to pullWhenOnline, not a login.
        if (replicator.lastError instanceof RemoteRequestResponseException) {
            errorCode = ((RemoteRequestResponseException) replicator.lastError).getCode();
        } else {
            // -1 = unexpected value
            errorCode = -1;
        }

        if (replicator.lastError instanceof ErrorCodeException) {
            errorCode = ((ErrorCodeException) replicator.lastError).getErrorCode();
        }

        // On 401, the replicator is disabled and its replication stopped and cleared before the
        // login starts, and true is returned. Every other code removes the replicator and blocks
        // in pullWhenOnline until the network is back, then returns false.
        if (errorCode == 401) {
            Logger2.logGroup(Logger2.LogGroup.REPLICATION, logTag, "Unauthorized replicator detected " + replicatorName);

            // Prevent possible double call for refresh
            replicator.setEnabled(false);
            replicator.getReplication().stop();

            replicator.setReplication(null);

            // Trigger password callback
            refreshUnauthorizedSync();

            return true;
        } else {
            pullWhenOnline(replicatorName, database);

            return false;
        }
    }

    @Override
    public void onStarted(String replicatorName) {
    }

    public void onChannelsCollected(List<String> channels) {
    }

    @Override
    public <T> void processFinish(T result, String tag) {
    }
}
