/*
 * Loads table definitions stored as Couchbase Lite documents and keeps them in a static cache
 * shared by every instance. getTable reads one document by id. getTables, findTable and
 * createTable query the table-type views with keys built from company, app id and name. For each
 * row, they either load the referenced document through getTable when the value is a string, or
 * deserialise the row's map directly. Each Table is produced by writing the properties to a string
 * with the application config mapper and reading that string back. The static helpers build
 * document ids and table names from base32-encoded ids joined with double underscores.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.internal.RevisionInternal;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.util.StringUtils2;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.couch.TableStore;
import com.obrolio.utils.ErrorCodes;
import com.obrolio.utils.crypto.CryptoUtils2;
import com.obrolio.widgets.GnLogin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CouchTableStore implements TableStore {

    private static final String TAG = CouchTableStore.class.getName();
    /**
     * Static, so entries outlive an instance and are seen by every store in the process. Keys come
     * in two forms: the raw table id used by getTable, and companyId_appId_name used by findTable
     * and createTable. Entries are never removed in this class.
     */
    public static HashMap<String, Table> tableCache = new HashMap<String, Table>();

    private DatabaseManager databaseManager;
    /**
     * App id that selects the database in getTable and forms the middle segment of names built by
     * getTableName.
     */
    private String appId;

    public CouchTableStore(String appId, DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
        this.appId = appId;
    }

    @Override
    public Table getTable(String tableId) {
        // A cache hit returns the stored object itself, so changes made to it are seen by later
        // callers.
        if (tableCache.containsKey(tableId)) {
            return tableCache.get(tableId);
        } else {
            // Always reads from this store's own app database, whatever app the table belongs to.
            Database db = this.databaseManager.getDatabase(appId);
            // A null revision id asks for the current revision, and the last argument loads its
            // body.
            RevisionInternal revision = db.getDocument(tableId, null, true);
            if (revision == null) {
                Logger2.logGroup(LogGroup.DATABASE, TAG, "Table not found: " + tableId);
                return null;
            }
            // Copying into a LinkedHashMap keeps the properties in the order they were read when
            // the map is written out.
            Map<String, Object> mapData = new LinkedHashMap<String, Object>();
            mapData.putAll(revision.getProperties());
            Table table = null;
            try {
                // The round trip through a string turns the generic property map into a Table; on
                // IOException the stack trace is printed and null is returned.
                String stringTable = ObrolioLauncherApplication.config.writeValueAsString(mapData);
                table = ObrolioLauncherApplication.config.readValue(stringTable, Table.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only a successfully parsed table is cached, keyed by the id found in its parsed
            // data.
            if (table != null && !tableCache.containsKey(tableId)) {
                tableCache.put(table.getId(), table);
            }

            return table;
        }
    }

    @Override
    public List<Table> getTables(String companyId, String appId) {

        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppId: " + companyId + " , appId: " + appId);

        List<Table> result = new ArrayList<>();
        Database database = this.databaseManager.getDatabase(appId);
        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdDB: " + database.getName());

        // The view is ensured on the same app database that getDatabase returned, before the query
        // is built on it.
        StorageManager.getInstance().getDatabaseManager().ensureViewExists(appId, ErrorCodes.couchDbTableType + "/" + "by_company_and_appId");
        Query query = database.getView(ErrorCodes.couchDbTableType + "/" + "by_company_and_appId").createQuery();
        // Map-only skips any reduce step, so each row is one emitted view entry.
        query.setMapOnly(true);
        query.setKeys(CouchViewQueryExecutor.wrapKeys(companyId, appId));
        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdKeys: " + query.getKeys());

        try {
            Logger2.logGroup(LogGroup.DATABASE, TAG,"getTablesByCompanyAndAppIdPreQuery: " + companyId + " , db: "+ query.getDatabase().getName());
            // Any exception thrown here or while parsing a row stops the loop; tables already
            // collected are still returned.
            Iterator<QueryRow> iterator = query.run();
            Logger2.logGroup(LogGroup.DATABASE, TAG,"getTablesByCompanyAndAppIdPostQuery: " + companyId + " , db: "+ query.getDatabase().getName());
            while (iterator.hasNext()){
                QueryRow row = iterator.next();

                if (row != null) {
                    Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdRow" + row.toString());
                } else {
                    Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdRowNotFound");
                }

                Table table;
                // A string value means the row holds only a reference, so the full document is
                // loaded by id through getTable, which also caches it.
                if (row.getValue() instanceof String) {
                    table = new CouchTableStore(appId, this.databaseManager).getTable(row.getDocumentId());

                    if (table != null) {
                        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdTableInstanceOfString" + table.getId());
                    } else {
                        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdTableInstanceOfStringNotFound");
                    }
                } else {
                    // Otherwise the row value is taken as the table's property map and
                    // deserialised the same way getTable does it.
                    Map<String, Object> mapData = new LinkedHashMap<String, Object>();
                    mapData.putAll((Map<String, Object>) row.getValue());

                    String tableString = ObrolioLauncherApplication.config.writeValueAsString(mapData);

                    if (tableString != null) {
                        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdInViuMapper" + tableString);
                    } else {
                        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdInViuMapperNotFound");
                    }

                    table = ObrolioLauncherApplication.config.readValue(tableString, Table.class);
                }

                if (table != null) {
                    Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdTableFoundByQuery: " + table.getId());
                } else {
                    Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdTableNotFoundByQuery");
                }

                // Rows that yield no table are skipped, so the result can be shorter than the row
                // count.
                if (table != null) {
                    Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppIdTableAddFromQueryToResult: " + table.getId());
                    result.add(table);
                }
            }
        } catch (CouchbaseLiteException | IOException e) {
            e.printStackTrace();
        }

        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTablesByCompanyAndAppId Returning tables: " + result.toString());

        return result;
    }

    @Override
    public Table findTable(String companyId, String appId, String tableName) {

        long startTime = System.currentTimeMillis();

        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTableByCompanyAndAppIdAndName");

        Query query;
        Table table = null;
        List<Object> keys = null;
        Database database;

        // The cache key joins company, app id and name with underscores; for example, acme, app1
        // and Orders give acme_app1_Orders.
        if (tableCache.containsKey(companyId + "_" + appId + "_" + tableName)) {

            long endTime = System.currentTimeMillis();
            double timeTotal = (endTime - startTime) / 1000.0;
            Logger2.logGroup(LogGroup.SPEED, TAG, "getTableByCompanyAndAppIdAndName END FAST: " + timeTotal);

            return tableCache.get(companyId + "_" + appId + "_" + tableName);
        } else {
            // The exact name obrolio_$defaultApp is looked up in the system database, with the
            // literal resource in place of the app id.
            if (tableName.equals("obrolio_$defaultApp")) {

                database = this.databaseManager.getDatabase("system");
                StorageManager.getInstance().getDatabaseManager().ensureViewExists("system", ErrorCodes.couchDbTableType + "/" + "by_company_and_app_id_and_name");
                keys = CouchViewQueryExecutor.wrapKeys(companyId, "resource", tableName);

            } else if (tableName.startsWith("obrolio_")) {

                // Other obrolio_ prefixed names stay in the app database but are also keyed under
                // resource.
                database = this.databaseManager.getDatabase(appId);
                StorageManager.getInstance().getDatabaseManager().ensureViewExists(appId, ErrorCodes.couchDbTableType + "/" + "by_company_and_app_id_and_name");
                keys = CouchViewQueryExecutor.wrapKeys(companyId, "resource", tableName);

            } else {

                // Ordinary names are keyed by the caller's app id.
                database = this.databaseManager.getDatabase(appId);
                StorageManager.getInstance().getDatabaseManager().ensureViewExists(appId, ErrorCodes.couchDbTableType + "/" + "by_company_and_app_id_and_name");
                keys = CouchViewQueryExecutor.wrapKeys(companyId, appId, tableName);

            }

            query = database.getView(ErrorCodes.couchDbTableType + "/" + "by_company_and_app_id_and_name").createQuery();
            query.setMapOnly(true);
            query.setKeys(keys);


            try {
                QueryEnumerator enumerator = query.run();

                // Only the first row is used when several documents match the keys.
                if (enumerator.getCount() > 0) {
                    if (enumerator.getRow(0).getValue() instanceof String) {
                        table = getTable(enumerator.getRow(0).getDocumentId());
                    } else {
                        Map<String, Object> mapData = new LinkedHashMap<String, Object>();
                        mapData.putAll((Map<String, Object>) enumerator.getRow(0).getValue());

                        String tableString = ObrolioLauncherApplication.config.writeValueAsString(mapData);
                        table = ObrolioLauncherApplication.config.readValue(tableString, Table.class);
                    }
                    // When stored, the entry is keyed by the requested name, so a repeat call with
                    // the same arguments returns from the cache.
                    if (table != null && !tableCache.containsKey(companyId + "_" + appId + "_" + table.getName())) {
                        tableCache.put(companyId + "_" + appId + "_" + tableName, table);
                    }
                }
            } catch (CouchbaseLiteException | IOException e) {

                e.printStackTrace();
            }

            // Elapsed time is logged in seconds; for example, 250 ms becomes 0.25.
            long endTime = System.currentTimeMillis();
            double timeTotal = (endTime - startTime) / 1000.0;

            Logger2.logGroup(LogGroup.SPEED, TAG, "getTableByCompanyAndAppIdAndName END: " + timeTotal);

            return table;
        }
    }

    /**
     * Queries the view in the database named by db with company, app id and name keys, using the
     * same cache and row handling as findTable. Nothing is written to the database here.
     */
    @Override
    public Table createTable(String db, String companyId, String appId, String tableName) {

        long startTime = System.currentTimeMillis();

        Logger2.logGroup(LogGroup.DATABASE, TAG, "getTableByDbCompanyAppIdName");

        Query query;
        Table table = null;
        List<Object> keys;

        if (tableCache.containsKey(companyId + "_" + appId + "_" + tableName)) {

            long endTime = System.currentTimeMillis();
            double timeTotal = (endTime - startTime) / 1000.0;
            Logger2.logGroup(LogGroup.SPEED, TAG, "getTableByDbCompanyAppIdName END FAST: " + timeTotal);

            return tableCache.get(companyId + "_" + appId + "_" + tableName);
        } else {

            Database database = this.databaseManager.getDatabase(db);
            StorageManager.getInstance().getDatabaseManager().ensureViewExists(db, ErrorCodes.couchDbTableType + "/" + "by_company_and_app_id_and_name");
            // Unlike findTable, no name gets special treatment; the keys always carry the given
            // app id.
            keys = CouchViewQueryExecutor.wrapKeys(companyId, appId, tableName);
            query = database.getView(ErrorCodes.couchDbTableType + "/" + "by_company_and_app_id_and_name").createQuery();
            query.setMapOnly(true);
            query.setKeys(keys);

            try {
                QueryEnumerator enumerator = query.run();

                if (enumerator.getCount() > 0) {
                    if (enumerator.getRow(0).getValue() instanceof String) {
                        table = getTable(enumerator.getRow(0).getDocumentId());
                    } else {
                        Map<String, Object> mapData = new LinkedHashMap<String, Object>();
                        mapData.putAll((Map<String, Object>) enumerator.getRow(0).getValue());

                        String tableString = ObrolioLauncherApplication.config.writeValueAsString(mapData);
                        table = ObrolioLauncherApplication.config.readValue(tableString, Table.class);
                    }
                    if (table != null && !tableCache.containsKey(companyId + "_" + appId + "_" + table.getName())) {
                        tableCache.put(companyId + "_" + appId + "_" + tableName, table);
                    }
                }
            } catch (CouchbaseLiteException | IOException e) {

                e.printStackTrace();
            }

            long endTime = System.currentTimeMillis();
            double timeTotal = (endTime - startTime) / 1000.0;

            Logger2.logGroup(LogGroup.SPEED, TAG, "getTableByDbCompanyAppIdName END: " + timeTotal);

            return table;
        }
    }

    @Override
    public String getTableName(String tableId) {
        // The id is base32-encoded first, and the length check below applies to the encoded form.
        String tableName = StringUtils2.encodeBase32(tableId);

        // Fall back to a hash of the encoded name when it is too long
        if (tableName.length() > 120) {
            // SHA-1 hex is always 40 characters; for example, a 150-character encoded name becomes
            // 40.
            tableName = CryptoUtils2.INSTANCE.sha1Hex(tableName);
        }

        // The result has the form company__appId__name, with the company taken from the logged-in
        // user at call time, so a user must be logged in.
        return GnLogin.loggedInUser.getCompany()+ "__" + appId + "__" + tableName;
    }

    /**
     * A null id gives null. One specific company value keeps the raw id under a mainUser prefix.
     * Otherwise the id is base32-encoded, hashed when over 120 characters, and prefixed with the
     * company, or with the current app's id when company is null.
     */
    public static String buildDocumentId(String company, String id) {
        if (id != null) {
            if (company != null && company.equals("IIoTDevicesMngTool")) {
                return "mainUser__" + company + "__" + id;
            }

            String tableName = StringUtils2.encodeBase32(id);

            if (tableName.length() > 120) {
                tableName = CryptoUtils2.INSTANCE.sha1Hex(tableName);
            }

            if (company == null) {
                return ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + "__" + tableName;
            }

            return company + "__" + tableName;
        } else {
            return null;
        }
    }

    /**
     * Returns the second segment of a double-underscore separated id; for example, a__b__c gives
     * b. An id without a separator fails inside the try and yields null.
     */
    public static String getAppIdFromDocumentId(String docId) {
        if (docId != null) {
            try {
                String appId = docId.split("__")[1];
                return appId;
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        } else {
            return null;
        }
    }
}
