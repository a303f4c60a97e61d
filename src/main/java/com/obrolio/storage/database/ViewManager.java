/*
 * Defines the Couchbase Lite map/reduce indexes that the storage layer queries, with one creation
 * method per index; each installs a map function under a "design/view" name, and latest_version
 * also gets a reducer. Every creator first records the view's database-qualified name through
 * trackView, so getViewNames lists each index this instance has defined, then fetches the view
 * from the database and sets its map function with a version string. Schema-driven views from
 * createUpdateView get their version from computeViewVersion, which raises a stored counter
 * whenever the schema's hash changes, so Couchbase Lite rebuilds the index; the fixed views use
 * hard-coded versions. Map functions filter documents on markers such as $type and $tableId and
 * emit array keys. The emitted values are usually the document _id, a reduced copy from
 * copyUserFields, or the whole document. The unique-constraint views share emitForCategory and
 * buildKeyValues to key records under their main table id.
 */
package com.obrolio.storage.database;

import com.couchbase.lite.Database;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Reducer;
import com.couchbase.lite.View;
import com.talrovik.ag.storage.api.forms.ViewType;
import com.talrovik.ag.storage.couch.util.StringUtils2;
import com.obrolio.storage2.AppFiles;
import com.obrolio.entities.QuerySchema;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.AppUpdater;
import com.obrolio.utils.ErrorCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ViewManager {
    /**
     * Tag passed to every Logger2 call in this class, so all index log lines are grouped under it.
     */
    private static String logTag = "com.obrolio.storage.database.ViewManager";

    /**
     * Database whose views are created; createUpdateView checks it for null, but the other
     * creators call it directly and assume it is set.
     */
    private Database database;
    /**
     * Database-qualified names ("dbName_design/view") of every view defined through this instance,
     * in first-seen order and without duplicates; filled only by trackView.
     */
    private List<String> createdViews;
    /**
     * Prefix used as the design part of schema-driven view names built in createUpdateView.
     */
    private String namespace;
    
    /**
     * Starts with an empty tracked-view list, so getViewNames returns nothing until a creator
     * runs.
     */
    ViewManager(Database database, String namespace){
        this.database = database;
        this.namespace = namespace;
        createdViews = new ArrayList<>();
    }

    /**
     * Builds or refreshes the index for one query schema; the separator stands in for the app id
     * in the view name when the schema has none.
     */
    void createUpdateView(final QuerySchema schema, final String separator) {
        if (database == null) {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "createUpdateView: db is NULL!");
            return;
        }
        // Example: namespace "ns", appId "a1", view name "byName" gives "ns/a1_byName"; with no
        // appId and separator "s" it gives "ns/s_byName".
        String viewName;
        if(schema.getAppId() != null){
            viewName = String.format("%s/%s", namespace, schema.getAppId() + "_" + schema.getViewName());
        } else {
            viewName = String.format("%s/%s", namespace, separator+ "_" + schema.getViewName());
        }
        
        // The name is tracked before getView, so it is listed by getViewNames even when the view
        // cannot be obtained below.
        trackView(database, viewName);

        final View view = database.getView(viewName);
        if (view == null) {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "createUpdateView: dataView is NULL!");
            return;
        }

        // Any exception before setMapReduce returns is caught below and leaves the view without
        // this map function. Examples are a null emit type or a stored version string that is not
        // an integer.
        try {
            String version = computeViewVersion(view, schema);
            // Chosen once, outside the map function: "id" makes each row's value the document _id;
            // any other emit type stores the copyUserFields snapshot.
            final boolean emitJustId = schema.getEmitType().equals("id");

            // Couchbase Lite calls this map function for each document while indexing; it reads
            // the captured schema and emitJustId, so schema changes only take effect through a new
            // version.
            view.setMapReduce(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    // Request documents are never indexed by schema views; they have their own
                    // views further down.
                    String type = (String) document.get("$type");
                    if(type != null && type.equals("request")){
                        return;
                    }
                    // Decides whether the document belongs to this schema before any key is built.
                    boolean containsRequiredFields = false;
                    if (schema.getTableIdWithoutCompany() == null) {
                        // without a table id the document matches when it carries any of the schema's columns
                        for (String keyName : schema.getColumns()) {
                            if (document.containsKey(keyName)) {
                                containsRequiredFields = true;
                                break;
                            }
                        }
                    } else {
                        // Matching is by suffix, so "company__app__T" matches a schema table id of
                        // "app__T" whatever the company prefix is.
                        containsRequiredFields = document.containsKey("$tableId") && ((String) document.get("$tableId")).endsWith(schema.getTableIdWithoutCompany());
                    }
                    if (containsRequiredFields) {
                        // Shared key list for the null-viewType branch and the first key of the
                        // AND/OR/INDEX branch; the NFZ branch also appends to it.
                        ArrayList<Object> keyJSONArray = new ArrayList<>();
                        // With no view type, one key is built from the table id followed by every
                        // converted schema key, then expanded by Combinations into several keys.
                        if (schema.getViewType() == null) {
                            ValueConverter valueConverter = new ValueConverter();

                            // The table id always comes first, so queries in this branch are
                            // scoped to the document's table.
                            keyJSONArray.add(document.get(ErrorCodes.tableIdParam));
                            if (schema.getKeys() != null) {
                                for (String key : schema.getKeys()) {
                                    keyJSONArray.add(valueConverter.convert(key, document.get(key)));
                                }
                            }

                            // Each list returned by generate is emitted as its own key, so one
                            // document can yield several rows here.
                            Combinations combinations = new Combinations(keyJSONArray);
                            ArrayList<ArrayList<Object>> result = combinations.generate();

                            for (ArrayList combination : result) {

                                if (emitJustId) {
                                    emitter.emit(combination, document.get("_id"));
                                } else {
                                    Map userValues = copyUserFields(document);
                                    emitter.emit(combination, userValues);
                                }

                                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                                        database.getName() + "/" + view.getName() + "): " + combination
                                        + ", VALUE:" +
                                        document.get("_id"));
                            }
                        } else {
                            // These three types emit one two-element key per schema key, [tableId,
                            // convertedValue], rather than one combined key.
                            if (schema.getViewType() == ViewType.AND || schema.getViewType() == ViewType.OR || schema.getViewType() == ViewType.INDEX) {
                                if (schema.getKeys() != null) {
                                    ValueConverter valueConverter = new ValueConverter();

                                    for (String key : schema.getKeys()) {

                                        // On the first pass the list from the start of the map
                                        // function is reused; after that the null set at the end
                                        // of each pass forces a fresh list per key.
                                        if (keyJSONArray == null) {
                                            keyJSONArray = new ArrayList<Object>();
                                        }
                                        // Example: keys ["a","b"] with values 1 and 2 emit [T, 1]
                                        // and then [T, 2], each as a separate row.
                                        keyJSONArray.add(document.get(ErrorCodes.tableIdParam));

                                        Object myValue = valueConverter.convert(key, document.get(key));

                                        // A null converted value returns from the whole map
                                        // function, so later schema keys of this document emit
                                        // nothing, while earlier ones stay emitted.
                                        if (myValue == null) {
                                            return;
                                        }
                                        keyJSONArray.add(myValue);
                                        if (emitJustId) {
                                            emitter.emit(keyJSONArray, document.get("_id"));
                                        } else {
                                            Map userValues = copyUserFields(document);
                                            emitter.emit(keyJSONArray, userValues);
                                        }

                                        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                                                database.getName() + "/" + view.getName() + "): " + keyJSONArray
                                                + ", VALUE:" +
                                                document.get("_id"));
                                        // Clearing the reference keeps the next key from being
                                        // appended to an array that was already emitted.
                                        keyJSONArray = null;
                                    }
                                }
                            } else if (schema.getViewType() == ViewType.NFZEVENTCUSTOM) {
                                // This branch can emit two keys per document, one by first name
                                // and one by last name, each paired with the expiration value.
                                ArrayList<Object> keyJSONArrayNFZ = new ArrayList<Object>();
                                // Both arrays start with the table id, giving [tableId, FIRSTNAME,
                                // expiration] and [tableId, LASTNAME, expiration].
                                keyJSONArray.add(document.get(ErrorCodes.tableIdParam));


                                keyJSONArrayNFZ.add(document.get(ErrorCodes.tableIdParam));


                                ValueConverter valueConverter = new ValueConverter();

                                // String names are upper-cased so that lookups do not depend on
                                // letter case.
                                Object tmp1 = valueConverter.convert("attendee_firstName", document.get("attendee_firstName"));
                                if(tmp1 instanceof String){
                                    tmp1 = tmp1.toString().toUpperCase();
                                }
                                Object tmp2 = valueConverter.convert("attendee_lastName", document.get("attendee_lastName"));
                                if(tmp2 instanceof String){
                                    tmp2 = tmp2.toString().toUpperCase();
                                }
                                // Whole-number doubles become longs below, so 42.0 is keyed as 42
                                // while 42.5 stays a Double.
                                Object tmp3 = valueConverter.convert("attendee_expirationDate", document.get("attendee_expirationDate"));
                                if(tmp3 instanceof String){
                                    tmp3 = tmp3.toString().toUpperCase();
                                } else {
                                    if(tmp3 instanceof Double){
                                        double retval = (double)tmp3;
                                        long longValue = (long)retval; //cast the double to long before comparing.
                                        if (retval == longValue)
                                            tmp3 = longValue;
                                    }
                                }
                                // The first-name key is emitted only when both the first name and
                                // the expiration are present; the last-name key below is decided
                                // on its own.
                                if(tmp1 != null && tmp3 != null) {

                                    keyJSONArray.add(tmp1);
                                    keyJSONArray.add(tmp3);

                                    if (emitJustId) {
                                        emitter.emit(keyJSONArray, document.get("_id"));
                                    } else {
                                        Map userValues = copyUserFields(document);
                                        emitter.emit(keyJSONArray, userValues);
                                    }
                                    Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                                            database.getName() + "/" + view.getName() + "): " + keyJSONArray
                                            + ", VALUE:" +
                                            document.get("_id"));
                                }

                                // A missing first name does not stop this key: a document with
                                // only a last name and an expiration still gets one row.
                                if(tmp2 != null && tmp3 != null) {

                                    keyJSONArrayNFZ.add(tmp2);
                                    keyJSONArrayNFZ.add(tmp3);

                                    if (emitJustId) {
                                        emitter.emit(keyJSONArrayNFZ, document.get("_id"));
                                    } else {
                                        Map userValues = copyUserFields(document);
                                        emitter.emit(keyJSONArrayNFZ, userValues);
                                    }

                                    Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                                            database.getName() + "/" + view.getName() + "): " + keyJSONArrayNFZ
                                            + ", VALUE:" +
                                            document.get("_id"));
                                }
                            }
                        }
                    }
                }
            }, null, version);

        } catch (Exception e) {
            // Failures are printed only; the method returns normally and callers get no signal
            // that the view was not set.
            e.printStackTrace();
        }

    }


    /**
     * Builds [head, convert(keys[0], map[keys[0]]), ...] in the order of keys; missing fields are
     * kept as whatever the converter returns for null, so the key length always equals keys.size()
     * + 1.
     */
    private ArrayList<Object> buildKeyValues(String assignmentManager, final Map<String, Object> map, List<String> keys) {
        ArrayList<Object> value = new ArrayList<>();
        value.add(assignmentManager);
        ValueConverter valueConverter = new ValueConverter();
        for (String varKey : keys) {
            value.add(valueConverter.convert(varKey, map.get(varKey)));
        }
        return value;
    }

    /**
     * Defines the index used to check that appKey is unique within appTableId, including in
     * sub-table records listed in the database manager's uniqueConstraints.
     */
    void createUniqueView(final String appId, final String appTableId, final String appKey) {

        String design = ErrorCodes.UNIQUE_DESIGN_DOC;
        // Example: appId "a", table "T", key "email" gives the view
        // "<UNIQUE_DESIGN_DOC>/a_T_email_unique".
        String viewName = appId + "_" + appTableId + "_" + appKey;

        final String viewLabel = String.format("%s/%s", design, viewName + "_unique");
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, viewLabel);

        trackView(database, viewLabel);

        final View view = database.getView(viewLabel);

        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {


                // Documents without a $tableId cannot be placed in any table and are skipped.
                String tableIdAndAppId = (String)map.get("$tableId");

                if(tableIdAndAppId == null){
                    return;
                }


                // The encoded table name is used only when it is at most 120 characters; otherwise
                // StringUtils2.randomId() is used instead, so the same rule must be applied
                // wherever this id is rebuilt, as emitForCategory does.
                String tableIdMain = StringUtils2.encodeBase32(appTableId).length() <= 120
                        ? StringUtils2.encodeBase32(appTableId) : StringUtils2.randomId();

                // Records of the main table are keyed by appKey itself; other records are checked
                // against the registered sub-tables below.
                if(tableIdAndAppId.endsWith(tableIdMain)){
                    emitForCategory(view, appTableId, map, emitter, appKey);
                } else {
                    //check if tableId matches sub table records
                    // get subTables/categories
                    ArrayList<HashMap> subTabs = StorageManager.getInstance().getDatabaseManager().uniqueConstraints.get(appTableId + "|" + appKey);

                    // Sub-table entries come from uniqueConstraints under "appTableId|appKey".
                    // Each entry names a "category" that must equal the document's $tableId
                    // exactly, and an "item" field to read from it.
                    if(subTabs != null) {
                        for (HashMap sTab : subTabs) {
                            String category = sTab.get("category").toString();
                            String categoryId = sTab.get("item").toString();

                            // The sub-table's own field (item) is what is checked, but
                            // emitForCategory rewrites the key's table id to the main table's, so
                            // main and sub-table values fall under one key space.
                            if(tableIdAndAppId.equals(category)) {
                                if(map.containsKey(categoryId)){
                                    emitForCategory(view, appTableId, map, emitter, categoryId);
                                }
                            }
                        }
                    }
                }
            }
        }, null, "105");

    }

    /**
     * Defines a uniqueness index over several fields at once; composedKey only names the view,
     * while appKeys decides the key contents and their order.
     */
    void createUniqueListView(final String appId, final String appTableId2, final List<String> appKeys, final String composedKey) {

        String design = ErrorCodes.UNIQUE_DESIGN_DOC;
        // Example: appId "a", table "T", composedKey "first_last" gives
        // "<UNIQUE_DESIGN_DOC>/a_T_first_last_unique".
        String viewName = appId + "_" + appTableId2 + "_" + composedKey;

        final String viewLabel = String.format("%s/%s", design, viewName + "_unique");
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, viewLabel);

        trackView(database, viewLabel);

        final View view = database.getView(viewLabel);

        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String tableId = (String)map.get("$tableId");

                if(tableId == null){
                    return;
                }

                // Same 120-character rule as in createUniqueView, so only documents whose $tableId
                // ends with the main table's id are indexed.
                String tableIdMain = StringUtils2.encodeBase32(appTableId2).length() <= 120
                        ? StringUtils2.encodeBase32(appTableId2) : StringUtils2.randomId();
                if (!tableId.endsWith(tableIdMain)) {
                    return;
                }

                // The key is [document table id, converted value of each appKey], so a duplicate
                // shows up as two rows with equal keys.
                ArrayList<Object> values = buildKeyValues((String) map.get(ErrorCodes.tableIdParam), map, appKeys);
                emitter.emit(values, map.get("_id"));

                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + values
                        + ", VALUE:" +
                        map.get("_id"));
            }
        }, null, "100");
    }

    /**
     * Indexes table-definition documents by company, app and name, with the document _id as value.
     */
    void createByCompanyAndAppIdAndNameView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : by_company_and_app_id_and_name on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "by_company_and_app_id_and_name"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "by_company_and_app_id_and_name"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                try {
                    // Each required field is checked separately; a document missing any of $type,
                    // $company, name or appId is not indexed.
                    if (map.get("$type") == null) {
                        return;
                    }

                    if (!map.get("$type").equals("table")) {
                        return;
                    }


                    if (map.get("$company") == null) {
                        return;
                    }

                    if (map.get("name") == null) {
                        return;
                    }

                    if (map.get("appId") == null) {
                        return;
                    }

                    // Key order [$company, appId, name] allows prefix queries by company alone or
                    // by company and app.
                    ArrayList<Object> keys = new ArrayList<>(Arrays.asList(map.get("$company"), map.get("appId"), map.get("name")));
                    emitter.emit(keys, map.get("_id"));
                    Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                            database.getName() + "/" + view.getName() + "): " + keys
                            + ", VALUE:" +
                            map.toString());
                } catch (Exception e) {
                    // An exception affects only the current document; indexing continues with the
                    // next one.
                    e.printStackTrace();
                }
            }
        }, null, "100");
    }

    /**
     * Like by_company_and_app_id_and_name but without the name, keyed [$company, appId] for
     * listing all tables of an app.
     */
    void createByCompanyAndAppIdView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : by_company_and_appId on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "by_company_and_appId"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "by_company_and_appId"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                if (map.get("$type") == null) {
                    return;
                }

                if (!map.get("$type").equals("table")) {
                    return;
                }

                if (map.get("$company") == null) {
                    return;
                }

                if (map.get("appId") == null) {
                    return;
                }


                // Only documents whose $type is "table" and that have both $company and appId
                // reach here.
                ArrayList<Object> keys = new ArrayList<>(Arrays.asList(map.get("$company"), map.get("appId")));
                emitter.emit(keys, map.get("_id"));
                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, null, "100");
    }

    /**
     * Indexes configuration sets per company and reduces each company's rows to the single
     * document with the highest version.
     */
    void createLatestVersionView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : latest_version on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.configurationSetType, "latest_version"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.configurationSetType, "latest_version"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String type = (String) map.get("$type");
                // -1.0 marks "no version" so documents without one are skipped. The version field
                // is read as a String here, and the reducer parses it from the emitted document.
                Double ver = -1.0;

                // The version is stored as a String and parsed here; a value that is not numeric
                // throws a NumberFormatException from this map function.
                if (map.containsKey("version")) {
                    ver = Double.parseDouble((String) map.get("version"));
                }

                String company = (String) map.get("company");

                // The presence check uses the "company" field, while the key below is taken from
                // "$company".
                if (type == null || !type.equals("configurationSet") || company == null || ver == -1.0) {
                    return;
                }
                // The whole document is emitted as the value because the reducer needs its version
                // field and returns the chosen document itself.
                List keys = Collections.singletonList(map.get("$company"));
                emitter.emit(keys, map);
                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, new Reducer() {
            @Override
            public Object reduce(List<Object> keys, List<Object> values, boolean rereduce) {
                // Returns one of its input documents, so rereduce inputs have the same shape as
                // map values and the same loop handles both passes.
                Object latest_doc = null;
                // Starting from "0" means a document is chosen only if compareVersions ranks its
                // version above "0"; if none does, the result is null.
                String latest_ver = "0";

                for (Object doc_ : values) {
                    Map<String, Object> doc = (Map<String, Object>) doc_;
                    String ver = String.valueOf(doc.get("version"));

                    // Strictly greater wins, so among equal versions the first one seen is kept.
                    // Example: "1.2", "1.10", "1.10" picks the first "1.10" if compareVersions
                    // ranks it higher.
                    if (AppUpdater.compareVersions(ver, latest_ver) > 0) {
                        latest_doc = doc_;
                        latest_ver = ver;
                    }
                }
                return latest_doc;
            }
        }, "101");
    }

    /**
     * Indexes configuration-set documents by appId with the _id as value, so all sets of one app
     * can be read with a single key.
     */
    void createConfigurationSetByAppIdView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : configurationSetByAppId on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.configurationSetType, "configurationSetByAppId"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.configurationSetType, "configurationSetByAppId"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String type = (String) map.get("$type");
                Object appId = map.get("appId");

                if (type == null || appId == null || !type.equals("configurationSet")) {
                    return;
                }
                List keys = Collections.singletonList(map.get("appId"));
                emitter.emit(keys, map.get("_id"));
                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, null, "100");
    }

    /**
     * Its map function is the same as configurationSetByAppId's, keyed [appId] with the _id as
     * value, but it is stored under its own view name and index.
     */
    void createConfigurationSetByNameNoCompanyView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : configurationSetByNameNoCompany on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.configurationSetType, "configurationSetByNameNoCompany"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.configurationSetType, "configurationSetByNameNoCompany"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String type = (String) map.get("$type");
                Object appId = map.get("appId");

                if (type == null || appId == null || !type.equals("configurationSet")) {
                    return;
                }
                List keys = Collections.singletonList(map.get("appId"));
                emitter.emit(keys, map.get("_id"));
                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, null, "100");
    }

    /**
     * Indexes documents of the fixed launcher-commands table; only an exact $tableId match is
     * indexed, not a suffix.
     */
    void createLauncherCommandsView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : LauncherCommands on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "LauncherCommands"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "LauncherCommands"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String tableId = (String) map.get("$tableId");

                if (tableId == null) {
                    return;
                }

                if (tableId.equals("mainUser__system__LauncherCommands")) {

                    // The constant first element groups all rows together and the _id second
                    // element orders them, so a prefix query on "LauncherCommands" returns every
                    // command.
                    ArrayList<Object> keys = new ArrayList<>(Arrays.asList( "LauncherCommands", map.get("_id")));
                    emitter.emit(keys, map.get("_id"));

                    Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                            database.getName() + "/" + view.getName() + "): " + keys
                            + ", VALUE:" +
                            map.toString());
                }
            }
        }, null, "100");
    }

    /**
     * Indexes documents of the fixed launcher prepared-commands table by exact $tableId.
     */
    void createLauncherPreparedCommandsView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : LauncherPreparedCommands on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "LauncherPreparedCommands"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "LauncherPreparedCommands"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String tableId = (String) map.get("$tableId");

                if (tableId == null) {
                    return;
                }

                if (tableId.equals("mainUser__system__LauncherPreparedCommands")) {
                    // Every matching row shares this one key, so a key query returns all prepared
                    // commands in the view's order for equal keys.
                    List keys = Collections.singletonList("LauncherPreparedCommands");

                    emitter.emit(keys, map.get("_id"));

                    Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                            database.getName() + "/" + view.getName() + "): " + keys
                            + ", VALUE:" +
                            map.toString());
                }
            }
        }, null, "100");
    }

    /**
     * Maps each request document to the document it refers to, so all pending requests for one
     * document can be found by its docId.
     */
    void createModificationRequestsByOriginalDocIdView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : modificationRequestsByOriginalDocId on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "modificationRequestsByOriginalDocId"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "modificationRequestsByOriginalDocId"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {

                String type = (String) map.get("$type");

                if(type == null || !type.equals("request"))
                    return;

                if (map.get("docId") == null) {
                    return;
                }

                // docId is stringified so keys compare as strings whatever type was stored.
                List keys = Collections.singletonList(map.get("docId").toString());

                emitter.emit(keys, map.get("_id").toString());

                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, null, "100");

    }

    /**
     * Lists every command-execution request keyed by its own _id, so one key query or a full scan
     * returns those to be deleted.
     */
    void createForDeleteCommandExecutionRequestsView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : forDeleteCommandExecutionRequests on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "forDeleteCommandExecutionRequests"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "forDeleteCommandExecutionRequests"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String type = (String) map.get("$type");


                if (type == null || !type.equals("request"))
                    return;

                String requestType = (String) map.get("requestType");

                if(requestType == null || !requestType.equals("commandExecution")){
                    return;
                }

                // The _id is assumed present here, since toString is called on it without a check.
                List keys = Collections.singletonList(map.get("_id").toString());
                emitter.emit(keys, map.get("_id").toString());

                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE: " +
                        map.get("_id"));
            }
        }, null, "100");
    }

    /**
     * Lists command-execution requests whose company is "mainUser", all under the single key
     * ["mainUser"].
     */
    void createAnonymousCommandExecutionRequestsView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : anonymousCommandExecutionRequests on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "anonymousCommandExecutionRequests"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "anonymousCommandExecutionRequests"));
        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {
                String type = (String) map.get("$type");


                if (type == null || !type.equals("request"))
                    return;

                String requestType = (String) map.get("requestType");

                if(requestType == null || !requestType.equals("commandExecution")){
                    return;
                }

                // The company field is read without a null check, so this map function expects
                // every command-execution request to carry one.
                if(!map.get("company").equals("mainUser")){
                    return;
                }

                List keys = Collections.singletonList(map.get("company").toString());
                emitter.emit(keys, map.get("_id").toString());


                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, null, "100");
    }

    /**
     * Indexes every document that has a table id, keyed [tableId], so one key query returns all
     * records of a table.
     */
    void createDocumentsByTableIdView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : documentsByTableId on DB : " + database.getName());
        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "documentsByTableId"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "documentsByTableId"));

        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {

                String tableId = (String) map.get(ErrorCodes.tableIdParam);

                if(tableId == null) {
                    return;
                }

                if (map.get("_id") == null) {
                    return;
                }

                List keys = Collections.singletonList(tableId);

                emitter.emit(keys, map.get("_id").toString());
                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, null, "100");
    }


    /**
     * Builds a reverse index from each referenced id to the documents that refer to it, covering
     * both stored documents and pending requests.
     */
    void createDocumentReferralsView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : documentReferrals on DB : " + database.getName());

        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "documentReferrals"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "documentReferrals"));

        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {

                // Request documents keep their references inside "content", while other documents
                // keep them at the top level.
                if(map.get("$type") != null && map.get("$type").equals("request")){

                    // Requests whose requestType is "deleteEntry" add no referrals; requestType
                    // and content are read without null checks for other requests.
                    if (map.get("requestType").equals("deleteEntry")) {
                        return;
                    }

                    // Each reference entry's "id" becomes a key and the request's _id the value.
                    // Example: references [{id:"x"},{id:"y"}] emit ["x"] and ["y"].
                    Map<String, Object> contentMap = (HashMap<String, Object>) map.get("content");
                    ArrayList<HashMap> references = (ArrayList<HashMap>) contentMap.get("$references");
                    if (references != null) {
                        for (HashMap x : references) {
                            List keys = Collections.singletonList(x.get("id").toString());
                            emitter.emit(keys, map.get("_id").toString());
                            Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                                    database.getName() + "/" + view.getName() + "): " + keys
                                    + ", VALUE:" +
                                    x.get("id"));
                        }
                    }

                    return;
                }

                // Documents without $references emit nothing.
                ArrayList<HashMap> references = (ArrayList<HashMap>) map.get("$references");
                if (references != null) {
                    for (HashMap x : references) {
                        List keys = Collections.singletonList(x.get("id").toString());
                        emitter.emit(keys, map.get("_id").toString());
                        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                                database.getName() + "/" + view.getName() + "): " + keys
                                + ", VALUE:" +
                                x.get("id"));
                    }
                }
            }
        }, null, "103");
    }


    /**
     * Indexes translation records by table and resource, so one translation can be looked up with
     * the key [tableId, resourceId].
     */
    void createTranslationsByTableAndResourceIdView() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "Method create/update view : translationsByTableAndResourceId on DB : " + database.getName());
        trackView(database, String.format("%s/%s", ErrorCodes.couchDbTableType, "translationsByTableAndResourceId"));

        final View view = database.getView(String.format("%s/%s", ErrorCodes.couchDbTableType, "translationsByTableAndResourceId"));

        view.setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> map, Emitter emitter) {

                String tableId = (String) map.get(ErrorCodes.tableIdParam);

                if(tableId == null) {
                    return;
                }

                if (map.get("_id") == null) {
                    return;
                }

                if (map.get("resourceId") == null) {
                    return;
                }

                // Documents lacking tableId, _id or resourceId are skipped above, so both key
                // parts are always non-null.
                ArrayList<Object> keys = new ArrayList<Object>(Arrays.asList(tableId, map.get("resourceId")));

                emitter.emit(keys, map.get("_id"));
                Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                        database.getName() + "/" + view.getName() + "): " + keys
                        + ", VALUE:" +
                        map.toString());
            }
        }, null, "100");
    }

    /**
     * The database name is prefixed so that views of different databases tracked by one list stay
     * distinct; repeated calls for the same view add nothing.
     */
    private void trackView(Database database, String viewName) {
        String viewFullName = database.getName() + "_" + viewName;
        if (!createdViews.contains(viewFullName)) {
            createdViews.add(viewFullName);
        }
    }

    /**
     * Returns the live list itself, not a copy, so callers see views added later and any change
     * they make affects this manager.
     */
    List<String> getViewNames() {
        return createdViews;
    }

    /**
     * Returns a version that changes only when the schema's hash differs from the one stored in
     * preferences. The new version is persisted, so it stays stable across restarts.
     */
    private String computeViewVersion(View view, QuerySchema schema) {
        String viewHashName = "view_" + schema.getViewName() + "_hashcode";
        int balance = AgPreferences.getInt(viewHashName, 0);
        int version = AgPreferences.getInt("view_" + schema.getViewName() + "_version", 0);

        // A stored version of 0 means no version yet, so the global queries version stored for the
        // running app folder is used as the base.
        if (version == 0) {
            String schemaJsPref = "queriesVer" + AppFiles.INSTANCE.getRunningAppFolder().getPath();
            String schemaJsVersion = AgPreferences.getString(schemaJsPref, "0");
            version = Integer.parseInt(schemaJsVersion);
        }

        // Example: nothing stored yet, queries version "4" and a new hash give version 5, which is
        // saved with the hash; a later call with the same hash returns "5" unchanged.
        if (balance != schema.getHashcode()) {
            version = version + 1;

            AgPreferences.putInt(viewHashName, schema.getHashcode());
            AgPreferences.putInt("view_" + schema.getViewName() + "_version", version);

            Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "View update: " + schema.getViewName() + " is updating to " + version);
        }
        return Integer.toString(version);
    }

    /**
     * Emits uniqueness keys for one field of a main-table or sub-table record, with the table id
     * rewritten to the main table's. List values produce one row per entry.
     */
    private void emitForCategory(View view, String appTableId, Map<String, Object> map, Emitter emitter, String appKey){
        if(map.containsKey(appKey)) {
            String tableIdAndAppId = map.get(ErrorCodes.tableIdParam).toString();

            // replace the last table id segment with the main table id

            int lastIndex = tableIdAndAppId.lastIndexOf("__");
            // Everything up to and including the last "__" is kept and the main table id is
            // appended, so "c__a__SUB" becomes "c__a__" followed by the main table id. Without any
            // "__", lastIndex is -1 and only the first character is kept.
            StringBuilder sb = new StringBuilder();
            sb.append(tableIdAndAppId.substring(0, lastIndex + 2));
            sb.append(StringUtils2.encodeBase32(appTableId).length() <= 120
                    ? StringUtils2.encodeBase32(appTableId) : StringUtils2.randomId());

            String newTableId = sb.toString();

            // Gives [newTableId, convertedValue]; index 1 is the value tested by the branches
            // below.
            ArrayList<Object> valuesAssignments = buildKeyValues(newTableId, map, Collections.singletonList(appKey));

            // Each email in the list becomes its own upper-cased key, so a duplicate in any
            // position of any record collides.
            if(ValueConverter.isEmailList(valuesAssignments.get(1))){
                try {
                    for (HashMap x : (ArrayList<HashMap>) valuesAssignments.get(1)) {
                        ArrayList<Object> keys = new ArrayList<>();
                        keys.add(newTableId);
                        keys.add(x.get("email").toString().toUpperCase());
                        emitter.emit(keys, map.get("_id"));
                    }
                } catch (Exception ex) {
                    // An exception stops the remaining entries of this list, but rows already
                    // emitted stay in the index.
                    ex.printStackTrace();
                }
            }else if(ValueConverter.isPhoneNumberList(valuesAssignments.get(1))){
                // Spaces are removed so that "555 01 02" and "5550102" produce the same key.
                try {
                    for (HashMap x : (ArrayList<HashMap>) valuesAssignments.get(1)) {
                        ArrayList<Object> keys = new ArrayList<>();
                        keys.add(newTableId);
                        keys.add(x.get("phoneNumber").toString().replace(" ", ""));
                        emitter.emit(keys, map.get("_id"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if(ValueConverter.isAssignmentList(valuesAssignments.get(1))){
                try {
                    // Each assignment is keyed by its upper-cased id, wrapped in a one-element
                    // list, giving [newTableId, [ID]].
                    ArrayList<HashMap> assignments = (ArrayList<HashMap>) valuesAssignments.get(1);
                    for (int i = 0; i < assignments.size(); i++) {
                        HashMap assignment = assignments.get(i);
                        ArrayList<Object> keys = new ArrayList<>();
                        keys.add(newTableId);
                        ArrayList<Object> tmp32 = new ArrayList<>();
                        tmp32.add(assignment.get("id").toString().toUpperCase());
                        keys.add(tmp32);
                        emitter.emit(keys, map.get("_id"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Values that are not email, phone or assignment lists are emitted as the whole
                // two-element key.
                emitter.emit(valuesAssignments, map.get("_id"));
            }
            Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag, "EMMITED(" +
                    database.getName() + "/" + view.getName() + "): " + valuesAssignments
                    + ", VALUE:" +
                    map.get("_id"));
        }
    }

    /**
     * Builds the value stored for non-id schema views: a fixed set of system fields plus every
     * field whose name does not start with "$" or "_".
     */
    private Map<String, Object> copyUserFields(Map<String, Object> map){
        Map<String, Object> userValues = new HashMap<>();
        userValues.put("_id", map.get("_id"));
        userValues.put("$company", map.get("$company"));
        userValues.put("$createdBy", map.get("$createdBy"));
        userValues.put("$createdOn", map.get("$createdOn"));
        userValues.put("$timestamp", map.get("$timestamp"));
        userValues.put("$tableId", map.get("$tableId"));
        userValues.put("$appId", map.get("$appId"));

        // The system fields above are put even when absent, so their keys always exist with null
        // values. Example: {_id:"d", $type:"t", _rev:"r", name:"n"} keeps _id, name and the listed
        // system fields, and drops $type and _rev.
        for (String key : map.keySet()) {
            if(!key.startsWith("$") && !key.startsWith("_")) {
                userValues.put(key, map.get(key));
            }
        }

        return userValues;
    }
}
