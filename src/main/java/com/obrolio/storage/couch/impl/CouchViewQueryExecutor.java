/*
 * Runs Couchbase Lite view queries and turns their results into DtRows, whose rows map column
 * fields to typed GnValue objects. queryDocumentsPaged picks one of three paths: a range query
 * when start keys are given, a single key lookup when no key mode is set, or a split-key lookup
 * for "SPLITKEYVALUES". Each path unwraps GnValue keys into plain view keys and uppercases every
 * key after the first. It then builds a Query whose order, bounds, limit and skip depend on the
 * QueryType, runs it, and hands the enumerator to buildRows. buildRows counts rows, converts
 * emitted document maps directly, or loads each document by id, and toGnValueRow with toGnValue
 * maps stored fields to values through the table's column definitions. Most calls use the database
 * name and DatabaseManager given at construction, while some paths look the database up through
 * StorageManager by app id.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteFullException;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.forms.QueryType;
import com.talrovik.ag.storage.api.forms.ViewType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.BankDetails;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.QuerySchema;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtBankDetails;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ObjectConverter;
import com.obrolio.storage.QueryLoader;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.couch.QueryStore;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.utils.ErrorCodes;
import com.obrolio.utils.SpeedLogger;
import com.obrolio.utils.DialogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CouchViewQueryExecutor implements QueryStore
{
    /**
     * Log tag passed to every Logger2 and SpeedLogger call in this class.
     */
    private static String TAG = "com.obrolio.storage.couch.impl.CouchViewQueryExecutor";
    /**
     * Name of the database that buildViewQuery, queryDocuments and most fetchRows calls read from;
     * it is also passed as the app id argument of the private query methods.
     */
    private String mDatabaseName;

    /**
     * Source of the Database objects for mDatabaseName; buildRangeQuery and parts of
     * querySplitKeys go through StorageManager's DatabaseManager instead.
     */
    private DatabaseManager mDatabaseManager;

    /**
     * Stores the database name and manager; nothing is opened or queried until a query method
     * runs.
     */
    public CouchViewQueryExecutor(String databaseName, DatabaseManager manager)
    {
        mDatabaseManager = manager;
        mDatabaseName = databaseName;
    }

    /**
     * Dispatches one paged query. A non-null startKeys selects queryRange, with keys as the range
     * start and startKeys as the range end. Otherwise a null keyMode selects a plain key lookup,
     * and "SPLITKEYVALUES" selects querySplitKeys, which then receives null end keys. Any other
     * key mode returns null rather than an empty DtRows, so callers must handle both. limit and
     * skip matter only for the query types that read them in buildViewQuery and buildRangeQuery.
     */
    @Override
    public DtRows queryDocumentsPaged(String viewName, List<Object> keys, List<Object> startKeys, QueryType queryType, int limit, int skip, String keyMode, String lightQueryColumnString)
    {
        DtRows rows;

        // RANGE
        if (startKeys != null)
            rows = queryRange(mDatabaseName, viewName, keys, startKeys, queryType, limit, skip, lightQueryColumnString);
            // NORMAL / COLUMN AS KEY
        else if (keyMode == null)
            rows = queryRows(mDatabaseName, viewName, keys, queryType, limit, skip, lightQueryColumnString);
            // SPLIT KEY
        else if (keyMode.equals("SPLITKEYVALUES"))
            rows = querySplitKeys(mDatabaseName, viewName, keys, startKeys, queryType, limit, skip, lightQueryColumnString);
        else
            rows = null;

        return rows;
    }

    /**
     * Converts query keys into plain values a view key can hold, keeping their order. String,
     * Integer, Long, Boolean and null keys pass through unchanged, GnValue keys are unwrapped by
     * data type, and any other object is dropped, so the result can be shorter than the input. A
     * null list gives null. When sort is true and queryType is one of the four SORT types, the
     * last key is replaced by an empty map whatever it held. Maps collate after all other key
     * values in a view, so this makes the last key an open upper bound.
     */
    public static List unwrapKeysForQuery(List<Object> keys, QueryType queryType, boolean sort)
    {
        if (keys == null)
            return null;

        List newKeys = new ArrayList();
        // Counts keys seen so far, including skipped ones, so i equals keys.size() exactly on the
        // last key.
        int i = 0;

        for (Object key : keys)
        {
            i++;
        /* don't unwrap a complex (name, number) key for a query if we are in SORT, SORTREVERSE or
        SORTTOP, SORTREVERSETOP query */
            if (sort && i == keys.size() && (queryType == QueryType.SORT || queryType == QueryType.SORTREVERSE || queryType == QueryType.SORTREVERSETOP || queryType == QueryType.SORTTOP))
            {
                newKeys.add(new HashMap<>());
                continue;
            }

            // A raw Double, a DtPointer or any other type not listed reaches this branch; only a
            // GnValue is unwrapped, and the rest are skipped below.
            if (!(key instanceof String)
                    && !(key instanceof Integer)
                    && !(key instanceof Long)
                    && !(key instanceof Boolean)
                    && key != null)
            {
                if (key instanceof GnValue)
                {
                    GnValue gnKey = (GnValue) key;
                    Object value = gnKey.getValue();

                    if (value == null)
                    {
                        // A GnValue without a value still takes a slot in the key list as null, so
                        // later keys keep their positions.
                        newKeys.add(null);
                        continue;
                    }

                    // Data types without a case here, such as the media types, add no key at all.
                    switch (gnKey.getDatatype())
                    {
                        case TEXT:
                            DtText text = (DtText) value;
                            // Empty text becomes a null key, the same as a missing value.
                            if (text.getText().equals(""))
                                newKeys.add(null);
                            else
                                newKeys.add(text.getText());
                            break;
                        case NUMBER:
                            // Whole numbers are added as long and fractional ones as double: 3.0
                            // casts to 3 and compares equal, giving 3L, while 2.5 casts to 2,
                            // differs, and stays the double 2.5.
                            double num = ((DtNumber) value).getNumber();
                            long longKey = (long) num;
                            if (num == longKey)
                            {
                                newKeys.add(longKey);
                            }
                            else
                                newKeys.add(num);
                            break;
                        case INTEGER:
                            newKeys.add(((DtInteger) value).getInteger());
                            break;
                        case LONG:
                            newKeys.add(((DtLong) value).getLongNumber());
                            break;
                        case STATUS:
                            newKeys.add(((DtStatus) value).getStatus());
                            break;
                        case DATETIME:
                            newKeys.add(((DtDateTime) value).getDateTime());
                            break;
                        case DATE:
                            newKeys.add(((DtDate) value).getDate());
                            break;
                        case TIME:
                            newKeys.add(((DtTime) value).getTime());
                            break;
                        case COUNTER:
                            newKeys.add(((DtCounter) value).getLongNumber());
                            break;
                        case ENUM:
                            newKeys.add(((DtEnum) value).getCurrentKey());
                            break;
                        case WEEKDAY:
                            // The selected weekdays are folded into one integer by
                            // getIntFromSelectedWeekDays, so a single key stands for the whole
                            // selection.
                            newKeys.add(DtWeekDay.WeekDays.getIntFromSelectedWeekDays(((DtWeekDay) value).getWeekdays()));
                            break;
                        case EMAIL:
                            // Only the "email" entry of the first address becomes the key, and the
                            // list must hold at least one entry because get(0) throws on an empty
                            // list. The same rule holds for phone numbers and bank details below.
                            newKeys.add(((DtEmail) value).getEmails().get(0).get("email"));
                            break;
                        case FREQUENCY:
                            newKeys.add(((DtFrequency) value).getFrequency().getValue());
                            break;
                        case GPS:
                            // The DtGps object itself is added as the key.
                            newKeys.add(((DtGps) value));
                            break;
                        case PHONENUMBERS:
                            newKeys.add(((DtPhoneNumbers) value).getPhoneNumbers().get(0).get("phoneNumber"));
                            break;
                        case BANKDETAILS:
                            newKeys.add(((DtBankDetails) value).getBankDetails().get(0).get("iban"));
                            break;
                        case POINTER:
                            // The value is already known to be non-null here; a value that is not
                            // a DtPointer is logged and adds no key, so the key list shrinks by
                            // one.
                            if (value == null || !(value instanceof DtPointer))
                            {
                                Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                                        "unwrapKeysForQuery: invalid pointer key value! - " + value);
                                break;
                            }
                            newKeys.add(((DtPointer) value).getId());
                            break;
                        case ASSIGNMENT:
                            // The value is read as a list of maps, and the "id" of each becomes
                            // one element of a list key; queryRange spots such list keys through
                            // hasListKey and runs one query per id.
                            List<String> ids = new ArrayList<>();
                            for (HashMap assignmentMap : (ArrayList<HashMap>) value)
                            {
                                ids.add(assignmentMap.get("id").toString());
                            }
                            newKeys.add(ids);
                            break;
                        case ROWSCOLUMN:
                            List<String> titles = new ArrayList<>();
                            // Each column's value is added as its toString text, forming another
                            // list key.
                            for (GnValue rowsColumn : ((DtRowsColumn) value).getRowsColumn())
                            {
                                titles.add(rowsColumn.getValue().toString());
                            }
                            newKeys.add(titles);
                            break;
                    }
                }
                else
                {
                    // Unsupported objects are skipped entirely, unlike a null key, which keeps its
                    // slot.
                    continue;
                }
            }
            else
            {
                newKeys.add(key);
            }
        }

        return newKeys;
    }

    /**
     * Runs one key lookup: keys are unwrapped without the sort-bound rule, uppercased, set on a
     * view query, and the result is converted by fetchRows. Every failure leaves the empty DtRows
     * created at the start, and full-disk or corrupt-database errors also show an error dialog, so
     * an error looks the same as no match to the caller.
     */
    private DtRows queryRows(String appId, String viewName, List<Object> keys, QueryType queryType, int limit, int skip, String lightQueryColumnString)
    {
        // st is read right after being set, so the START log always shows about zero; the END log
        // gives the total time of the method.
        long st = System.currentTimeMillis();
        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "query START: " + (double) (System.currentTimeMillis() - st) / 1000);
        DtRows rows = new DtRows();

        List unwrappedKeys = unwrapKeysForQuery(keys, queryType, false);
        // uppercaseKeys changes the list in place and leaves the first key as it is.
        uppercaseKeys(unwrappedKeys);

        Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                "Query keys: " + unwrappedKeys);

        Query query = buildViewQuery(appId, viewName, unwrappedKeys, queryType, limit, skip);

        try
        {
            QueryEnumerator result;
            // The speed log brackets only query.run, so the time spent building rows is not
            // included.
            SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
            result = query.run();
            SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);

            // fetchRows reads documents from mDatabaseName's database, the same one the query ran
            // on.
            rows = fetchRows(mDatabaseManager.getDatabase(mDatabaseName), result, queryType, lightQueryColumnString);

        }
        catch (CouchbaseLiteException e)
        {
            e.printStackTrace();
        }
        catch (SQLiteFullException e)
        {
            // The dialog is the only reaction; rows stays the empty DtRows created earlier.
            DialogHelper.showErrorDialogWithOptions(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxDiskIsFull"), true, true);
        }
        catch (SQLiteDatabaseCorruptException e)
        {
            DialogHelper.showErrorDialogWithOptions(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxDatabaseIsCorrupted"), true, true);
        }

        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "query END: " + (double) (System.currentTimeMillis() - st) / 1000);

        return rows;
    }

    /**
     * Runs a lookup where string keys may hold several values separated by commas or spaces. Keys
     * with one value stay fixed, and each extra value gets its own query made of the fixed keys
     * plus that value last. An OR view merges the part results into a union without repeated ids.
     * Other views drop everything once a part finds nothing, and otherwise keep only rows whose id
     * repeats later in the merged list. For COUNT the merged rows are replaced by one "$count"
     * row.
     */
    public DtRows querySplitKeys(String appId, String viewName, List<Object> keys, List<Object> endKeys, QueryType queryType, int limit, int skip, String lightQueryColumnString)
    {
        long st = System.currentTimeMillis();
        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "querySplitKeys START: " + (double) (System.currentTimeMillis() - st) / 1000);
        String lightQueryColumnStringSplit = lightQueryColumnString;
        // For COUNT each fetched row only needs its _id, since the count is taken from the number
        // of merged rows at the end.
        if (queryType == QueryType.COUNT)
        {
            lightQueryColumnStringSplit = "_id";
        }

        DtRows rows = null;

        // Keys are unwrapped as REGULAR, so no key is replaced by an open-bound map.
        List<Object> newKeys = unwrapKeysForQuery(keys, QueryType.REGULAR, false);
        unwrapKeysForQuery(endKeys, QueryType.REGULAR, true);

        List<Object> newList = new ArrayList<>();
        List<Object> newKeyList = new ArrayList<>();
        String[] strings;
        // A key with a comma is split on commas only, otherwise on spaces, and parts are not
        // trimmed. Keys ["app", "A,B"] give newList ["app"] and newKeyList ["A", "B"], and "red
        // car,blue" gives "red car" and "blue". "A," splits to just ["A"] because trailing empty
        // parts are dropped, so it stays a fixed key. The parts of several multi-value keys all go
        // into the one newKeyList.
        for (Object newKey : newKeys)
        {
            if (newKey instanceof String)
            {
                if (((String) newKey).contains(","))
                {
                    strings = ((String) newKey).split(",");
                }
                else
                {
                    strings = ((String) newKey).split(" ");
                }
                if (strings.length > 1)
                {
                    Collections.addAll(newKeyList, strings);
                }
                else
                {
                    newList.add(strings[0]);
                }
            }
            else
            {
                newList.add(newKey);
            }
        }

        // Each split part runs its own query: the fixed keys plus that part as the last key. Once
        // any part returns no rows, the accumulated result is cleared and the loop stops, so all
        // parts must match; an OR view goes on with the other parts instead.
        if (newKeyList.size() > 0)
        {
            // The view must have a query schema in QueryLoader; its view type decides whether an
            // empty part ends the search.
            boolean orView = QueryLoader.loadQueries().get(viewName).getViewType() == ViewType.OR;
            for (Object key : newKeyList)
            {
                List<Object> tempNewKey = new ArrayList<Object>();
                tempNewKey.addAll(newList);
                tempNewKey.add(key);

                // Only the keys after the first are uppercased, so when newList is empty the split
                // part sits at index 0 and keeps its case.
                uppercaseKeys(tempNewKey);

                Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                        "QUERYING VIEW " + viewName + " BY : " + tempNewKey);

                Query query = buildViewQuery(appId, viewName, tempNewKey, QueryType.REGULAR, limit, skip);
                // The first part's query creates rows; later parts run in the else branch and
                // append to it.
                if (rows == null)
                {
                    try
                    {
                        QueryEnumerator result;
                        SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
                        result = query.run();
                        SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);

                        // This first fetch looks the database up through StorageManager by appId,
                        // while later parts use mDatabaseName.
                        rows = fetchRows(StorageManager.getInstance().getDatabaseManager().getDatabase(appId), result, QueryType.REGULAR, lightQueryColumnStringSplit);
                    }
                    catch (CouchbaseLiteException e)
                    {
                        e.printStackTrace();
                        rows = new DtRows();
                    }

                    // If the first query threw, rows is empty here and the loop stops (for an OR
                    // view it goes on).
                    if (rows.getRows().size() == 0 && !orView)
                    {
                        rows.getRows().clear();
                        break;
                    }
                }
                else
                {
                    try
                    {
                        QueryEnumerator result;
                        SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
                        result = query.run();
                        SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);

                        DtRows partialRows = fetchRows(mDatabaseManager.getDatabase(mDatabaseName), result, QueryType.REGULAR, lightQueryColumnStringSplit);

                        // A non-empty part is appended after the rows already collected, so
                        // duplicates across parts remain until the merge below.
                        if (partialRows.getRows().size() > 0)
                        {
                            rows.getRows().addAll(partialRows.getRows());
                        }
                        else if (!orView)
                        {
                            rows.getRows().clear();
                            break;
                        }
                    }
                    catch (CouchbaseLiteException e)
                    {
                        // A failing later part is only printed; the loop goes on with the rows
                        // gathered so far.
                        e.printStackTrace();
                    }
                }
            }
        }
        else
        {
            // Without split parts a single query runs on the fixed keys, and no merging follows.
            uppercaseKeys(newList);

            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                    "QUERYING VIEW " + viewName + " BY : " + newList);

            Query query = buildViewQuery(appId, viewName, newList, QueryType.REGULAR, limit, skip);

            try
            {
                QueryEnumerator result;
                SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
                result = query.run();
                SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);

                rows = fetchRows(StorageManager.getInstance().getDatabaseManager().getDatabase(appId), result, QueryType.REGULAR, lightQueryColumnStringSplit);
            }
            catch (CouchbaseLiteException e)
            {
                e.printStackTrace();
                // A failed single query gives empty rows rather than null, so the COUNT step below
                // can still read them.
                rows = new DtRows();
            }
        }

        // Merges the appended part results; rows is copied first because the same list is cleared
        // and rebuilt.
        if (newKeyList.size() > 0 && rows != null)
        {
            List<Map<String, GnValue>> oldRows = new ArrayList<>(rows.getRows());
            rows.getRows().clear();

            QuerySchema querySchema = QueryLoader.loadQueries().get(viewName);
            ViewType viewType = querySchema.getViewType();

            if (viewType != null && viewType == ViewType.OR)
            {
                // Keeps the first row for each _id, in order, and drops later copies: parts
                // returning docs [1, 2] and [2, 3] give [1, 2, 3]. Rows without an _id are never
                // matched and are always kept.
                for (Map<String, GnValue> oldRow : oldRows)
                {
                    boolean founded = false;
                    for (Map<String, GnValue> row : rows.getRows())
                    {
                        try
                        {
                            if (oldRow.get("_id") == null || row.get("_id") == null)
                            {
                                continue;
                            }
                            if (oldRow.get("_id").toString().equals(row.get("_id").toString()))
                            {
                                founded = true;
                                break;
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (!founded)
                    {
                        rows.getRows().add(oldRow);
                    }
                }
            }
            else
            {
                // Keeps a row only when a row with the same _id, or the same "$count" text,
                // appears later in the merged list, and then adds that later copy instead. With
                // parts [1, 2] and [2, 3] the merged list is [1, 2, 2', 3]. Rows 1 and 3 have no
                // later match, 2 adds 2', and 2' is then skipped by the contains check, leaving
                // [2'].
                for (Map<String, GnValue> oldRow : oldRows)
                {
                    if (rows.getRows().contains(oldRow))
                    {
                        continue;
                    }
                    else
                    {
                        boolean isIt = false;
                        for (Map<String, GnValue> partialRow : oldRows)
                        {
                            // The identity comparison marks where oldRow sits, so only rows after
                            // it are candidates.
                            if (oldRow == partialRow)
                            {
                                isIt = true;
                            }
                            else
                            {
                                if (isIt)
                                {
                                    try
                                    {
                                        // A candidate without _id makes toString throw; the
                                        // exception is printed and the scan moves on to the next
                                        // row.
                                        if (oldRow.get("_id") != null &&
                                                oldRow.get("_id").toString().equals(partialRow.get("_id").toString())
                                                ||
                                                oldRow.get("$count") != null &&
                                                        oldRow.get("$count").toString().equals(partialRow.get("$count").toString()))
                                        {
                                            rows.getRows().add(partialRow);
                                            break;
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The count is taken after merging, so in an OR view a document found by several parts
        // counts once.
        if (queryType == QueryType.COUNT)
        {
            HashMap<String, GnValue> countedRows = new HashMap<>();
            GnValue count = new GnValue();
            count.setDatatype(DataType.NUMBER);
            count.setValue(new DtNumber(rows.getRows().size()));
            countedRows.put("$count", count);
            rows.getRows().clear();
            rows.addRow(countedRows);
        }

        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "querySplitKeys END: " + (double) (System.currentTimeMillis() - st) / 1000);

        return rows;
    }

    /**
     * Runs a start-to-end key range. Start keys are unwrapped normally and end keys with the sort
     * rule, so for the SORT types the last end key becomes an open upper bound. If any start key
     * is a list, the work passes to queryWithListKey; otherwise one range query runs and its rows
     * are fetched. A CouchbaseLiteException is printed and yields empty rows.
     */
    private DtRows queryRange(String appId, String viewName, List<Object> keys, List<Object> endKeys, QueryType queryType, int limit, int skip, String lightQueryColumnString)
    {
        long st = System.currentTimeMillis();
        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "queryRange START: " + (double) (System.currentTimeMillis() - st) / 1000);
        DtRows rows = new DtRows();

        List unwrappedStartKeys = unwrapKeysForQuery(keys, queryType, false);
        List unwrappedEndKeys = unwrapKeysForQuery(endKeys, queryType, true);

        // uppercase start and end keys
        uppercaseKeys(unwrappedStartKeys);
        uppercaseKeys(unwrappedEndKeys);

        if (hasListKey(unwrappedStartKeys))
        {
            // The early return skips the key log below, which queryWithListKey writes for itself.
            return queryWithListKey(appId, viewName, unwrappedStartKeys, unwrappedEndKeys, queryType, limit, skip, lightQueryColumnString);
        }
        else
        {
            Query query = buildRangeQuery(appId, viewName, unwrappedStartKeys, unwrappedEndKeys, queryType, limit, skip);
            try
            {
                QueryEnumerator result;
                SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
                result = query.run();
                SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);

                rows = fetchRows(mDatabaseManager.getDatabase(mDatabaseName), result, queryType, lightQueryColumnString);
            }
            catch (CouchbaseLiteException e)
            {
                e.printStackTrace();
            }
        }
        // Logs the uppercased keys of the single-range path.
        Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                "QUERYING VIEW " + viewName + " BY startKeys: " + unwrappedStartKeys + ",endKeys:" + unwrappedEndKeys);
        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "queryRange END: " + (double) (System.currentTimeMillis() - st) / 1000);

        return rows;
    }

    /**
     * Expands one list-valued start key into a range query per list element and merges the
     * matching document ids. Scalar keys keep their order, and each list element is put back at
     * the list's position: start keys ["app", ["X", "Y"], 5] give queries starting at ["app", "X",
     * 5] and ["app", "Y", 5]. If several keys are lists, only the last is expanded and the others
     * are dropped. endKeys must not be null.
     */
    private DtRows queryWithListKey(String appId, String viewName, List<Object> keys, List<Object> endKeys, QueryType queryType, int limit, int skip, String lightQueryColumnString)
    {
        long st = System.currentTimeMillis();
        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "queryWithListKey START: " + (double) (System.currentTimeMillis() - st) / 1000);
        List firstPartStartKeys = new ArrayList();
        List secondPartStartKeys = new ArrayList();
        List firstPartEndKeys = new ArrayList();
        List secondPartEndKeys = new ArrayList();
        int listKeyIndex = 0;
        for (Object key : keys)
        {
            if (!(key instanceof ArrayList))
            {
                firstPartStartKeys.add(key);
            }
            else
            {
                secondPartStartKeys = (ArrayList) key;
                listKeyIndex = firstPartStartKeys.size();
            }
        }

        // End keys are split the same way, but their list element is reinserted at the index found
        // among the start keys.
        for (Object endKey : endKeys)
        {
            if (!(endKey instanceof ArrayList))
            {
                firstPartEndKeys.add(endKey);
            }
            else
            {
                secondPartEndKeys = (ArrayList) endKey;
            }
        }

        // A set is used because a document matched by several list elements must be fetched only
        // once; its insertion order keeps the rows in the order the range queries returned them.
        Set<String> ids = new LinkedHashSet<>();

        // One range query runs per element of the list key. Start and end lists are paired by
        // index; when the end list has no element at that index, the end keys are used as they are.
        for (int i = 0; i < secondPartStartKeys.size(); i++)
        {
            // Each element starts from a fresh copy of the scalar keys, so earlier insertions do
            // not accumulate.
            List tempStartKeys = new ArrayList(firstPartStartKeys);
            // The list element is inserted back at its position in the original key list.
            tempStartKeys.add(listKeyIndex, secondPartStartKeys.get(i).toString().toUpperCase());

            List tempEndKeys = new ArrayList(firstPartEndKeys);
            if (i < secondPartEndKeys.size())
                tempEndKeys.add(listKeyIndex, secondPartEndKeys.get(i).toString().toUpperCase());

            Query query = buildRangeQuery(appId, viewName, tempStartKeys, tempEndKeys, queryType, limit, skip);

            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                    "STARTKEYS: " + tempStartKeys.toString());

            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                    "ENDKEYS: " + tempEndKeys.toString());

            try
            {
                QueryEnumerator result;
                SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
                result = query.run();
                SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);
                // Only document ids are gathered here, so limit and skip apply to each element's
                // query, not to the merged result.
                for (Iterator<QueryRow> it = result; it.hasNext(); )
                {
                    QueryRow row = it.next();
                    String documentID = row.getDocumentId();
                    ids.add(documentID);
                }
            }
            catch (CouchbaseLiteException e)
            {
                e.printStackTrace();
            }
        }
        Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG,
                "QUERYING VIEW " + viewName + " BY startKeys: " + keys + ",endKeys:" + endKeys);
        Logger2.logGroup(Logger2.LogGroup.SPEED, TAG,
                "queryWithListKey END: " + (double) (System.currentTimeMillis() - st) / 1000);
        // Documents are loaded by id, in first-found order, from the database StorageManager
        // returns for appId.
        return fetchRowsByIds(StorageManager.getInstance().getDatabaseManager().getDatabase(appId), ids, queryType, lightQueryColumnString);
    }

    /**
     * ###################################### STATIC UTIL METHODS ######################################
     */
    public static List<Object> wrapKeys(Object... keys)
    {
        // Collects the arguments into one list and wraps it, so wrapKeys("a", 1) returns [["a",
        // 1]], the form setKeys takes for one compound key.
        List<Object> wrappedKeys = new ArrayList<>();
        for (Object key : keys)
        {
            wrappedKeys.add(key);
        }
        return prepareKeys(wrappedKeys, KeyPosition.NONE, true);
    }

    public static List<Object> prepareKeys(List<Object> keys, boolean wrap)
    {
        // Copies the keys unchanged, wrapping them when wrap is true.
        return prepareKeys(keys, KeyPosition.NONE, wrap);
    }

    /**
     * Shapes a key list for a query. START drops null and empty-string keys, END replaces each
     * empty string with an empty map that collates after any other value, and NONE copies every
     * key. For keys ["app", ""] START gives ["app"] and END gives ["app", {}], a range covering
     * compound keys that start with "app" followed by a string, number or array. With wrap, the
     * list is placed inside a one-element list.
     */
    public static List<Object> prepareKeys(List<Object> keys, KeyPosition keyPosition, boolean wrap)
    {
        List<Object> newKeys = new ArrayList<>();
        // A null list gives null, which leaves the matching query bound or key set null.
        if (keys == null)
            return null;
        for (Object key : keys)
        {
            if (keyPosition == KeyPosition.END)
            {
                if (key != null && key.equals(""))
                {
                    newKeys.add(new HashMap<>());
                }
                else
                {
                    newKeys.add(key);
                }
            }
            else if (keyPosition == KeyPosition.START)
            {
                if (key != null && !key.equals(""))
                {
                    newKeys.add(key);
                }
            }
            else if (keyPosition == KeyPosition.NONE)
            {
                newKeys.add(key);
            }
        }

        if (wrap)
        {
            List<Object> wrappedKeys = new ArrayList<>();
            wrappedKeys.add(newKeys);
            return wrappedKeys;
        }
        else
        {
            return newKeys;
        }
    }

    /**
     * Only ArrayList instances count as list keys, matching the lists that unwrapKeysForQuery
     * builds.
     */
    private boolean hasListKey(List<Object> keys)
    {
        if (keys != null)
        {
            for (Object key : keys)
            {
                if (key instanceof ArrayList)
                    return true;
            }
        }
        return false;
    }

    /**
     * Uppercases keys in place from index 1 on; the first key keeps its case. A DtPointer is
     * replaced by its uppercased id, and each element of an ArrayList is cast to String and
     * uppercased, so a list holding anything else throws ClassCastException.
     */
    private void uppercaseKeys(List<Object> keys)
    {
        if (keys != null && keys.size() > 0)
        {
            for (int i = 1; i < keys.size(); i++)
            {
                if (keys.get(i) instanceof String)
                    keys.set(i, ((String) keys.get(i)).toUpperCase());
                else if (keys.get(i) instanceof DtPointer)
                    keys.set(i, ((DtPointer) keys.get(i)).getId().toUpperCase());
                else if (keys.get(i) instanceof ArrayList)
                {
                    ArrayList c = (ArrayList) keys.get(i);
                    for(int j = 0; j < c.size(); j++)
                    {
                        c.set(j, ((String) c.get(j)).toUpperCase());
                    }
                    keys.set(i,c);
                }
            }
        }
    }

    /**
     * Collects each row's document id once, in first-seen order, and skips null ids; a null
     * enumerator gives an empty set.
     */
    public static Set<String> collectDocumentIds(QueryEnumerator queryEnumerator)
    {
        Set<String> ids = new LinkedHashSet<>();
        if (queryEnumerator == null)
        {
            return ids;
        }

        for (Iterator<QueryRow> it = queryEnumerator; it.hasNext(); )
        {
            QueryRow row = it.next();
            String documentID = row.getDocumentId();
            if (documentID != null)
                ids.add(documentID);
        }
        return ids;
    }

    public static DtRows fetchRows(Database database, QueryEnumerator queryEnumerator, QueryType queryType, String lightQueryColumnString)
    {
        // Builds rows from a query result alone, with no id set.
        return buildRows(database, null, queryEnumerator, queryType, lightQueryColumnString);
    }

    public static DtRows fetchRowsByIds(Database database, Set<String> ids, QueryType queryType, String lightQueryColumnString)
    {
        // Builds rows by loading each listed document, with no enumerator.
        return buildRows(database, ids, null, queryType, lightQueryColumnString);
    }

    /**
     * Chooses how to build rows. COUNT yields one "$count" row holding the enumerator's row count.
     * If the first row's view value is a Map, every row value is converted directly as a document;
     * other non-String values and an empty enumerator give no rows. Otherwise each document id,
     * taken from ids when given or else from the enumerator, is loaded and converted. Rows without
     * _id or $appId are skipped, and SORTTOP and SORTREVERSETOP stop after the first row added.
     */
    private static DtRows buildRows(Database database, Set<String> ids, QueryEnumerator queryEnumerator, QueryType queryType, String lightQueryColumnString)
    {
        DtRows rows = new DtRows();
        Set<String> idsFromEnumerator = null;
        String[] lightQueryColumnsArray;
        if (lightQueryColumnString != null)
        {
            // A comma-separated column list limits each row to those columns; null keeps every
            // mapped column.
            lightQueryColumnsArray = lightQueryColumnString.split(",");
        }
        else
        {
            lightQueryColumnsArray = null;
        }
        if (queryType == QueryType.COUNT)
        {
            HashMap<String, GnValue> countedRows = new HashMap<>();
            GnValue count = new GnValue();
            count.setDatatype(DataType.NUMBER);
            // A null or empty enumerator counts as 0.
            if (queryEnumerator != null && queryEnumerator.getCount() > 0)
                count.setValue(new DtNumber(queryEnumerator.getCount()));
            else
                count.setValue(new DtNumber(0.0));
            countedRows.put("$count", count);
            rows.addRow(countedRows);
        }
        else if (queryEnumerator != null && (queryEnumerator.getCount() <= 0 || !(queryEnumerator.getRow(0).getValue() instanceof String)))
        {
            // Only the first row's value is checked and every row is then cast to a map, so the
            // view must emit map values for all rows.
            if (queryEnumerator.getCount() > 0 && queryEnumerator.getRow(0).getValue() instanceof Map) // value is a Map
            {
                Iterator<QueryRow> it = queryEnumerator;
                for (; it.hasNext(); )
                {
                    QueryRow row = it.next();
                    Map<String, Object> newRow = (Map<String, Object>) row.getValue();
                    if (newRow.get("_id") == null)
                    {
                        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "_id is null. skipping");
                        continue;
                    }
                    if (newRow.get("$appId") == null)
                    {
                        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "$appId is null. skipping docId = " + newRow.get("_id"));
                        continue;
                    }
                    rows.addRow(toGnValueRow((Map<String, Object>) row.getValue(), lightQueryColumnsArray));
                    if (queryType == QueryType.SORTTOP || queryType == QueryType.SORTREVERSETOP)
                    {
                        break;
                    }
                }
            }
        }
        else
        {
            if (queryEnumerator != null)
            {
                idsFromEnumerator = collectDocumentIds(queryEnumerator);
            }

            // Ids passed by the caller take precedence over those in the enumerator; with neither,
            // no rows are produced.
            if (ids == null)
            {
                ids = idsFromEnumerator;
            }

            if (ids != null)
            {
                if (ids.size() > 0)
                {
                    for (String docId : ids)
                    {
                        // Each document is loaded from the app storage chosen by the database's
                        // suffix; missing entries and entries without _id are skipped.
                        Map<String, Object> result = StorageManager.getInstance().getAppStorage(DatabaseManager.getDatabaseSuffix(database)).getEntryById2(database, docId);
                        if (result == null || (String) result.get("_id") == null)
                        {
                            continue;
                        }
                        if (result.get("$appId") == null)
                        {
                            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG,
                                    "$appId is null. skipping docId = " + result.get("_id").toString());
                            continue;
                        }

                        rows.addRow(toGnValueRow(result, lightQueryColumnsArray));

                        if (queryType == QueryType.SORTTOP || queryType == QueryType.SORTREVERSETOP)
                        {
                            break;
                        }
                    }
                }
            }
        }
        return rows;
    }

    /**
     * Converts a stored document into a row keyed by column field. The table is found from the
     * document's $appId and $tableId, which must both be present because toString is called on
     * them, and an unknown table returns null. With a column list only the listed fields are
     * produced, in that order; otherwise every stored field that names a column of the table is.
     * _id and $tableId are then added as TEXT values.
     */
    public static Map<String, GnValue> toGnValueRow(Map<String, Object> result, String[] lightQueryColumnsArray)
    {
        Table table = StorageManager.getInstance().getTableService(result.get("$appId").toString()).getTableById(result.get("$tableId").toString());
        if (table == null)
        {
            Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "queried table is null. Aborting");
            return null;
        }

        Map<String, GnValue> row = new LinkedHashMap<>();
        if (lightQueryColumnsArray != null)
        {
            for (String lightQueryColumn : lightQueryColumnsArray)
            {
                // These metadata fields become plain TEXT values; a missing field throws on
                // toString and is stored as a null entry.
                if (lightQueryColumn.equals("$company") || lightQueryColumn.equals("$tableId") || lightQueryColumn.equals("$createdBy"))
                {
                    try
                    {
                        GnValue companyColumn = new GnValue(new DtText(result.get(lightQueryColumn).toString()));
                        companyColumn.setDatatype(DataType.TEXT);
                        row.put(lightQueryColumn, companyColumn);
                    }
                    catch (Exception e)
                    {
                        row.put(lightQueryColumn, null);
                    }
                }
                else if (lightQueryColumn.equals("$createdOn") || lightQueryColumn.equals("$timestamp"))
                {
                    try
                    {
                        // The stored timestamp is read through its text, so a value like 1.5E12
                        // fails parseLong and the entry becomes null.
                        GnValue createdOnColumn = new GnValue(new DtDateTime(Long.parseLong(result.get(lightQueryColumn).toString())));
                        createdOnColumn.setDatatype(DataType.DATETIME);
                        row.put(lightQueryColumn, createdOnColumn);
                    }
                    catch (Exception e)
                    {
                        row.put(lightQueryColumn, null);
                    }
                }
                else
                {
                    // Unknown names are left out. The row is keyed by the column's field, while
                    // toGnValue reads the stored value under the column's name.
                    Column column = table.getColumnByFieldName(lightQueryColumn);
                    if (column != null)
                    {
                        row.put(column.getField(), toGnValue(column, result));
                    }
                }
            }
        }
        else
        {
            // Document keys that match no column field are skipped, and a column whose type has no
            // mapping is still put with a null value.
            for (Map.Entry<String, Object> entry : result.entrySet())
            {
                Column column = table.getColumnByFieldName(entry.getKey());

                if (column == null)
                {
                    continue;
                }

                row.put(column.getField(), toGnValue(column, result));
            }
        }

        // These are added after the columns, so they replace any column mapped to the same key;
        // each records the row id and the table id.
        if (result.get("_id") != null)
        {
            GnValue rowId = new GnValue();
            rowId.setColumn_Id("_id");
            rowId.setContainingRow_Id((String) result.get("_id"));
            rowId.setTable_Id((String) result.get("$tableId"));
            rowId.setDatatype(DataType.TEXT);
            rowId.setValue(new DtText((String) result.get("_id")));
            row.put("_id", rowId);
        }

        if (result.get("$tableId") != null)
        {
            GnValue dollarTableId = new GnValue();
            dollarTableId.setColumn_Id("$tableId");
            dollarTableId.setContainingRow_Id((String) result.get("_id"));
            dollarTableId.setTable_Id((String) result.get("$tableId"));
            dollarTableId.setDatatype(DataType.TEXT);
            dollarTableId.setValue(new DtText((String) result.get("$tableId")));
            row.put("$tableId", dollarTableId);
        }

        return row;
    }

    private static GnValue toGnValue(Column column, Map<String, Object> result)
    {
        // get the data type of the column
        DataType dataType = DataType.getDataTypeByValue(column.getDataTypeDefinitionId());

        // if the data type is not found, return null
        if (dataType == null)
            return null;

        // get the value from the result map and convert it to GnValue
        Object value = result.get(column.getName());

        // Each case converts the stored value through ObjectConverter or builds the Dt object by
        // hand, and the caller gets null for DATETIMEDIFF and for types with no case.
        GnValue gnValue;
        switch (dataType)
        {
            case TEXT:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtText.class));
                break;
            case NUMBER:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtNumber.class));
                break;
            case STATUS:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtStatus.class));
                break;
            case DATETIME:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtDateTime.class));
                break;
            case POINTER:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtPointer.class));
                break;
            case ASSIGNMENT:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtAssignment.class));
                break;
            case DATE:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtDate.class));
                break;
            case TIME:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtTime.class));
                break;
            case COUNTER:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtCounter.class));
                break;
            case ENUM:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtEnum.class));

                // if the value is null, set the value to empty DtEnum
                if (gnValue.getValue() == null)
                {
                    gnValue.setDatatype(DataType.ENUM);
                    gnValue.setValue(new DtEnum());
                }
                // if the value is not null, set the enum list to the value list
                else
                {
                    // The column settings must hold a "valuesList" HashMap; its entry under the
                    // stored value becomes the enum list, or null when there is none.
                    gnValue.getValue(DtEnum.class).setEnumList((HashMap) ((HashMap) column.getSettings().get("valuesList")).get(value));
                }
                break;
            case WEEKDAY:
                // The stored value is cast to a list of weekday strings and turned into the set of
                // selected days.
                DtWeekDay dtWeekDay = new DtWeekDay(DtWeekDay.WeekDays.getSelectedWeekdaysSetFromStringList((List<String>) value));
                gnValue = new GnValue(dtWeekDay);
                break;
            case EMAIL:
                // The converted addresses are copied into an ArrayList, and a null conversion
                // leaves the DtEmail with an empty list; phone numbers and bank details below
                // follow the same steps.
                List<EmailAddress> sourceEmailList = ObjectConverter.convertList(value, EmailAddress.class);
                ArrayList<EmailAddress> emailAddresses = new ArrayList<>();
                if (sourceEmailList != null)
                {
                    for (EmailAddress emailAddress : sourceEmailList)
                    {
                        emailAddresses.add(emailAddress);
                    }
                }

                DtEmail dtEmail = new DtEmail();
                dtEmail.setEmails(emailAddresses);
                gnValue = new GnValue(dtEmail);
                break;
            case FREQUENCY:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtFrequency.class));
                break;
            case GPS:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtGps.class));
                break;
            case PHONENUMBERS:

                List<PhoneNumber> sourcePhoneNumberList = ObjectConverter.convertList(value, PhoneNumber.class);
                ArrayList<PhoneNumber> phoneNumbers = new ArrayList<>();

                if (sourcePhoneNumberList != null)
                {
                    for (PhoneNumber phoneNumber : sourcePhoneNumberList)
                    {
                        phoneNumbers.add(phoneNumber);
                    }
                }

                DtPhoneNumbers dtPhoneNumbers = new DtPhoneNumbers();
                dtPhoneNumbers.setPhoneNumbers(phoneNumbers);

                gnValue = new GnValue(dtPhoneNumbers);
                break;
            case BANKDETAILS:

                List<BankDetails> sourceBankDetailsList = ObjectConverter.convertList(value, BankDetails.class);
                ArrayList<BankDetails> backDetailsList = new ArrayList<>();

                if (sourceBankDetailsList != null)
                {
                    for (BankDetails bankDetails : sourceBankDetailsList)
                    {
                        backDetailsList.add(bankDetails);
                    }
                }

                DtBankDetails dtBankDetails = new DtBankDetails();
                dtBankDetails.setBankDetails(backDetailsList);

                gnValue = new GnValue(dtBankDetails);
                break;
            case PICTURES:
            case SIGNATURES:
            case AUDIO:
            case VIDEO:
            case DOCUMENTS:
                // The media types share one path. A file with an id but no thumbnail id gets its
                // thumbnail id from its own stored entry, looked up in the current app's storage
                // rather than the row's $appId. A failed lookup is printed and the file keeps no
                // thumbnail. Each file is wrapped with the row's _id.
                List<FileInfo> sourceFileList = ObjectConverter.convertList(value, FileInfo.class);
                List<MediaAddress> mediaAddresses = new ArrayList<>();
                if (sourceFileList != null)
                {
                    for (FileInfo fileInfo : sourceFileList)
                    {
                        if (fileInfo.getId() != null && fileInfo.getThumbnailId() == null)
                        {
                            Map<String, Object> dbEntry = null;
                            try
                            {
                                dbEntry = StorageManager.getInstance().getAppStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getEntryById(fileInfo.getId());
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            if (dbEntry != null && dbEntry.get("thumbnailId") != null)
                            {
                                fileInfo.setThumbnailId((String) dbEntry.get("thumbnailId"));
                            }
                        }
                        mediaAddresses.add(new MediaAddress((String) result.get("_id"), fileInfo));
                    }
                }
                DtMedia dtMedia = new DtMedia();
                dtMedia.setMediaAddress(mediaAddresses);
                gnValue = new GnValue(dtMedia);
                break;
            case IBEACON:
                gnValue = new GnValue(ObjectConverter.convertValue(value, DtIBeacon.class));
                break;
            // Data types without a case give null, and the row then holds a null entry for that
            // column.
            default:
                gnValue = null;
        }

        // DATETIMEDIFF columns and data types without a branch are not mapped to a value
        if (dataType == DataType.DATETIMEDIFF || gnValue == null)
        {
            return null;
        }

        // Only data types handled by the switch arrive here, with gnValue set.
        gnValue.setDatatype(dataType);
        // Each value records its column field, its table from $tableId and its row from _id.
        gnValue.setColumn_Id(column.getField());
        gnValue.setTable_Id((String) result.get("$tableId"));
        gnValue.setContainingRow_Id((String) result.get("_id"));

        return gnValue;
    }

    /**
     * Prefixes plain view names with "AgViews/" and the app id: app "a1" and view "orders" give
     * "AgViews/a1_orders". Names already starting with ErrorCodes.couchDbColumnType are returned
     * unchanged.
     */
    public static String viewName(String appId, String viewName)
    {
        if (viewName.startsWith(ErrorCodes.couchDbColumnType))
        {
            return viewName;
        }
        else
        {
            return "AgViews/" + appId + "_" + viewName;
        }
    }

    /**
     * Creates a view query on mDatabaseName after making sure the view exists; appId only forms
     * the view name. REGULAR, PAGING, COUNT and REVERSE match one wrapped compound key. The SORT
     * types scan a key range built from the same keys with prepareKeys START and END. A QueryType
     * without a case gets a query with only the library defaults.
     */
    private Query buildViewQuery(String appId, String viewName, List<Object> keys, QueryType queryType, int limit, int skip)
    {
        StorageManager.getInstance().getDatabaseManager().ensureViewExists(mDatabaseName, viewName(appId, viewName));

        Query query = mDatabaseManager.getDatabase(mDatabaseName).getView(viewName(appId, viewName)).createQuery();

        switch (queryType)
        {
            case REGULAR:
                query.setMapOnly(true);
                query.setDescending(true);
                // Wrapping turns keys ["app", "X"] into [["app", "X"]], one compound key to match.
                query.setKeys(prepareKeys(keys, true));
                break;
            case PAGING:
                query.setMapOnly(true);
                query.setDescending(true);
                if (limit > 0)
                    query.setLimit(limit);
                if (skip > -1)
                    query.setSkip(skip);
                query.setKeys(prepareKeys(keys, true));
                break;
            case REVERSE:
                // REVERSE runs the key lookup in ascending order, the reverse of REGULAR.
                query.setMapOnly(true);
                query.setKeys(prepareKeys(keys, true));
                break;
            case COUNT:
                query.setMapOnly(true);
                query.setDescending(true);
                query.setKeys(prepareKeys(keys, true));
                break;
            case SORT:
                query.setMapOnly(true);
                if (limit > 0)
                    query.setLimit(limit);
                if (skip > -1)
                    query.setSkip(skip);
                // The range runs from the keys without empty entries to the keys with "" turned
                // into an open bound, so ["app", ""] scans from ["app"] up to ["app", {}].
                query.setStartKey(prepareKeys(keys, KeyPosition.START, false));
                query.setEndKey(prepareKeys(keys, KeyPosition.END, false));
                break;
            case SORTTOP:
                query.setMapOnly(true);
                // SORTTOP sets no limit; buildRows keeps only the first row instead.
                query.setStartKey(prepareKeys(keys, KeyPosition.START, false));
                query.setEndKey(prepareKeys(keys, KeyPosition.END, false));
                break;
            case SORTREVERSE:
                query.setMapOnly(true);
                query.setDescending(true);
                if (limit > 0)
                    query.setLimit(limit);
                if (skip > -1)
                    query.setSkip(skip);
                // A descending scan walks from high to low, so the END form becomes the start key
                // and the START form the end key.
                query.setStartKey(prepareKeys(keys, KeyPosition.END, false));
                query.setEndKey(prepareKeys(keys, KeyPosition.START, false));
                break;
            case SORTREVERSETOP:
                query.setMapOnly(true);
                query.setDescending(true);
                query.setStartKey(prepareKeys(keys, KeyPosition.END, false));
                query.setEndKey(prepareKeys(keys, KeyPosition.START, false));
                break;
        }

        return query;
    }

    /**
     * Creates a range query on the database named by appId, through StorageManager's
     * DatabaseManager. keys give the start bound and endKeys the end bound. The descending types
     * swap them so the scan still runs from the higher bound to the lower one. A QueryType without
     * a case keeps the library defaults.
     */
    private Query buildRangeQuery(String appId, String viewName, List<Object> keys, List<Object> endKeys, QueryType queryType, int limit, int skip)
    {
        StorageManager.getInstance().getDatabaseManager().ensureViewExists(appId, viewName(appId, viewName));

        Query query = StorageManager.getInstance().getDatabaseManager().getDatabase(appId).getView(viewName(appId, viewName)).createQuery();

        switch (queryType)
        {
            case REGULAR:
                query.setMapOnly(true);
                // The unwrapped keys form one compound key, used directly as a bound.
                query.setStartKey(prepareKeys(keys, false));
                query.setEndKey(prepareKeys(endKeys, false));
                break;
            case PAGING:
                query.setMapOnly(true);
                query.setStartKey(prepareKeys(keys, false));
                query.setEndKey(prepareKeys(endKeys, false));
                // As in buildViewQuery, a limit of 0 or less means no limit, and a skip of -1 or
                // less means no skip.
                if (limit > 0)
                    query.setLimit(limit);
                if (skip > -1)
                    query.setSkip(skip);
                break;
            case REVERSE:
                query.setMapOnly(true);
                query.setDescending(true);
                query.setStartKey(prepareKeys(endKeys, false));
                query.setEndKey(prepareKeys(keys, false));
                break;
            case COUNT:
                query.setMapOnly(true);
                query.setStartKey(prepareKeys(keys, false));
                query.setEndKey(prepareKeys(endKeys, false));
                break;
            case SORT:
                query.setMapOnly(true);
                query.setStartKey(prepareKeys(keys, KeyPosition.START, false));
                query.setEndKey(prepareKeys(endKeys, KeyPosition.END, false));
                break;
            case SORTTOP:
                query.setMapOnly(true);
                query.setStartKey(prepareKeys(keys, KeyPosition.START, false));
                query.setEndKey(prepareKeys(endKeys, KeyPosition.END, false));
                break;
            case SORTREVERSE:
                query.setMapOnly(true);
                query.setDescending(true);
                query.setEndKey(prepareKeys(keys, KeyPosition.START, false));
                query.setStartKey(prepareKeys(endKeys, KeyPosition.END, false));
                break;
            case SORTREVERSETOP:
                query.setMapOnly(true);
                query.setDescending(true);
                // With no end keys, the start bound is built from keys and the end bound stays
                // null, since prepareKeys returns null for a null list.
                if (endKeys == null)
                {
                    query.setStartKey(prepareKeys(keys, KeyPosition.END, false));
                    query.setEndKey(prepareKeys(endKeys, KeyPosition.START, false));
                }
                else
                {
                    query.setStartKey(prepareKeys(endKeys, KeyPosition.END, false));
                    query.setEndKey(prepareKeys(keys, KeyPosition.START, false));

                }
                break;
        }
        return query;
    }

    /**
     * Selects how prepareKeys treats null and empty-string keys: START drops them, END turns empty
     * strings into an open upper bound, and NONE leaves the list as it is.
     */
    private enum KeyPosition
    {
        START, END, NONE
    }

    /**
     * ###################################### INTERFACE METHODS ######################################
     */
    @Override
    public DtRows queryDocuments(String viewName, List<Object> keys)
    {
        // Runs a descending lookup of one compound key on the raw view name, without the
        // "AgViews/" prefix that viewName adds. Any exception is printed and leaves result null,
        // which fetchRows turns into empty rows.
        StorageManager.getInstance().getDatabaseManager().ensureViewExists(mDatabaseName, viewName);

        Query query = mDatabaseManager.getDatabase(mDatabaseName).getView(viewName).createQuery();
        query.setDescending(true);
        query.setKeys(prepareKeys(keys, true));

        // run the query and get the result
        QueryEnumerator result = null;
        try
        {
            SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
            result = query.run();
            SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return fetchRows(mDatabaseManager.getDatabase(mDatabaseName), result, QueryType.REGULAR, null);
    }

    @Override
    public DtRows queryRows(String viewName, List<Object> keys)
    {
        // Gives the same rows as queryDocuments.
        return queryDocuments(viewName, keys);
    }

    @Override
    public QueryEnumerator queryEnumerator(String viewName, List<Object> keys)
    {
        // Builds the same query as queryDocuments but returns the raw enumerator, or null when
        // running the query fails.
        StorageManager.getInstance().getDatabaseManager().ensureViewExists(mDatabaseName, viewName);

        Query query = mDatabaseManager.getDatabase(mDatabaseName).getView(viewName).createQuery();
        query.setDescending(true);
        query.setKeys(prepareKeys(keys, true));

        // run the query and get the result
        QueryEnumerator result = null;
        try
        {
            SpeedLogger.SpeedObject rawCouchQuery = SpeedLogger.INSTANCE.startSpeedLog(TAG, "rawCouchQuery");
            result = query.run();
            SpeedLogger.INSTANCE.endSpeedLogDefault(rawCouchQuery);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
