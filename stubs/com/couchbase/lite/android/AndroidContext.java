/*
 * Stand-in for com.couchbase.lite.android.AndroidContext of couchbase-lite-android 1.4.1, whose storage
 * needs a native SQLite library built only for Android devices. This one implements couchbase-lite-java-core's
 * Context over an Android Context: its storage engine keeps Couchbase Lite's SQLite store in org.xerial
 * sqlite-jdbc and registers, written in Java, the collations that Couchbase Lite's SQL names (JSON,
 * JSON_RAW, JSON_ASCII, REVID); network reachability comes from Android's ConnectivityManager.
 */
package com.couchbase.lite.android;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.couchbase.lite.Context;
import com.couchbase.lite.Manager;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.internal.database.ContentValues;
import com.couchbase.lite.storage.Cursor;
import com.couchbase.lite.storage.SQLException;
import com.couchbase.lite.storage.SQLiteStorageEngine;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;
import com.couchbase.lite.support.security.SymmetricKey;

import org.sqlite.Collation;
import org.sqlite.SQLiteConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class AndroidContext implements Context {

    private final android.content.Context wrappedContext;
    private NetworkReachabilityManager networkReachabilityManager;

    public AndroidContext(android.content.Context wrappedContext) {
        this.wrappedContext = wrappedContext;
    }

    @Override
    public File getFilesDir() {
        return wrappedContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return wrappedContext.getCacheDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        if (networkReachabilityManager == null) {
            networkReachabilityManager = new AndroidNetworkReachabilityManager();
        }
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return JdbcStorageEngine::new;
    }

    @Override
    public String getUserAgent() {
        return Manager.getUserAgent();
    }

    /** Tells Couchbase Lite's replicators when the active network comes and goes. */
    private class AndroidNetworkReachabilityManager extends NetworkReachabilityManager {

        private boolean listening;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                if (isOnline()) {
                    notifyListenersNetworkReachable();
                } else {
                    notifyListenersNetworkUneachable();
                }
            }
        };

        @Override
        public synchronized void startListening() {
            if (!listening) {
                wrappedContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                listening = true;
            }
        }

        @Override
        public synchronized void stopListening() {
            if (listening) {
                wrappedContext.unregisterReceiver(receiver);
                listening = false;
            }
        }

        @Override
        public boolean isOnline() {
            NetworkInfo info = ((ConnectivityManager) wrappedContext
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    /**
     * One sqlite-jdbc connection per database. As on Android's primary connection, a transaction
     * belongs to the thread that began it: other threads wait until it ends.
     */
    private static class JdbcStorageEngine implements SQLiteStorageEngine {

        private static final String[] CONFLICT = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

        private final ReentrantLock lock = new ReentrantLock();
        private Connection connection;
        private boolean transactionSuccessful;

        @Override
        public boolean open(String path, SymmetricKey encryptionKey) throws SQLException {
            if (encryptionKey != null) {
                throw new SQLException(SQLException.SQLITE_ENCRYPTION_NOTAVAILABLE, "Encryption not available");
            }
            try {
                connection = new SQLiteConfig().createConnection("jdbc:sqlite:" + path);
                Collation.create(connection, "JSON", new JsonCollation(JsonCollation.UNICODE));
                Collation.create(connection, "JSON_RAW", new JsonCollation(JsonCollation.RAW));
                Collation.create(connection, "JSON_ASCII", new JsonCollation(JsonCollation.ASCII));
                Collation.create(connection, "REVID", new Collation() {
                    @Override
                    protected int xCompare(String revId1, String revId2) {
                        return compareRevIds(revId1, revId2);
                    }
                });
                return true;
            } catch (java.sql.SQLException e) {
                throw new SQLException(e);
            }
        }

        @Override
        public int getVersion() {
            Cursor cursor = rawQuery("PRAGMA user_version", null);
            cursor.moveToNext();
            return cursor.getInt(0);
        }

        @Override
        public void setVersion(int version) {
            execSQL("PRAGMA user_version = " + version);
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void beginTransaction() {
            lock.lock();
            try {
                // A nested call fails here, since SQLite refuses a second BEGIN and the lock hold
                // taken for it is released, unlike Android's SQLiteDatabase, which joins a nested
                // transaction to the outer one.
                execSQL("BEGIN EXCLUSIVE");
                transactionSuccessful = false;
            } catch (SQLException e) {
                lock.unlock();
                throw e;
            }
        }

        @Override
        public void setTransactionSuccessful() {
            // Nothing is checked here, while Android's SQLiteDatabase throws IllegalStateException
            // when no transaction is open or it was already marked successful.
            transactionSuccessful = true;
        }

        @Override
        public void endTransaction() {
            try {
                execSQL(transactionSuccessful ? "COMMIT" : "ROLLBACK");
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void execSQL(String sql) throws SQLException {
            execSQL(sql, null);
        }

        @Override
        public void execSQL(String sql, Object[] bindArgs) throws SQLException {
            update(sql, bindArgs);
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs) {
            lock.lock();
            try (PreparedStatement statement = prepare(sql, selectionArgs); ResultSet resultSet = statement.executeQuery()) {
                int columns = resultSet.getMetaData().getColumnCount();
                List<Object[]> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] row = new Object[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new RowCursor(rows);
            } catch (java.sql.SQLException e) {
                throw sqlException(e);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public long insert(String table, String nullColumnHack, ContentValues values) {
            try {
                return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
            } catch (SQLException e) {
                com.couchbase.lite.util.Log.e("Database", "Error inserting " + values, e);
                return -1;
            }
        }

        @Override
        public long insertOrThrow(String table, String nullColumnHack, ContentValues values) throws SQLException {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        }

        /** Returns the new row id, or -1 when the conflict algorithm left the table unchanged. */
        @Override
        public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
            // nullColumnHack is ignored: empty values give an INSERT with no columns, which SQLite
            // rejects, where Android inserts a row with NULL in that column.
            StringBuilder columns = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> value : values.valueSet()) {
                columns.append(columns.length() > 0 ? "," : "").append(value.getKey());
                marks.append(marks.length() > 0 ? ",?" : "?");
                args.add(value.getValue());
            }
            lock.lock();
            try {
                if (update("INSERT" + CONFLICT[conflictAlgorithm] + " INTO " + table + "(" + columns + ") VALUES (" + marks + ")",
                        args.toArray()) == 0) {
                    return -1;
                }
                Cursor cursor = rawQuery("SELECT last_insert_rowid()", null);
                cursor.moveToNext();
                return cursor.getLong(0);
            } finally {
                lock.unlock();
            }
        }

        @Override
        public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
            // Empty values give an empty SET, which SQLite rejects, where Android's SQLiteDatabase
            // throws IllegalArgumentException before running any SQL.
            StringBuilder sets = new StringBuilder();
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> value : values.valueSet()) {
                sets.append(sets.length() > 0 ? "," : "").append(value.getKey()).append("=?");
                args.add(value.getValue());
            }
            if (whereArgs != null) {
                args.addAll(List.of(whereArgs));
            }
            return update("UPDATE " + table + " SET " + sets + (whereClause != null ? " WHERE " + whereClause : ""), args.toArray());
        }

        @Override
        public int delete(String table, String whereClause, String[] whereArgs) {
            return update("DELETE FROM " + table + (whereClause != null ? " WHERE " + whereClause : ""), whereArgs);
        }

        @Override
        public void close() {
            try {
                connection.close();
            } catch (java.sql.SQLException e) {
                throw sqlException(e);
            } finally {
                connection = null;
            }
        }

        @Override
        public boolean supportEncryption() {
            return false;
        }

        /** Only asked for when {@link #supportEncryption()} is true, as on Android without SQLCipher. */
        @Override
        public byte[] derivePBKDF2SHA256Key(String password, byte[] salt, int rounds) {
            return null;
        }

        private int update(String sql, Object[] bindArgs) {
            lock.lock();
            try (PreparedStatement statement = prepare(sql, bindArgs)) {
                statement.execute();
                return statement.getUpdateCount();
            } catch (java.sql.SQLException e) {
                throw sqlException(e);
            } finally {
                lock.unlock();
            }
        }

        private PreparedStatement prepare(String sql, Object[] bindArgs) throws java.sql.SQLException {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; bindArgs != null && i < bindArgs.length; i++) {
                statement.setObject(i + 1, bindArgs[i]);
            }
            return statement;
        }

        private static SQLException sqlException(java.sql.SQLException e) {
            return (e.getErrorCode() & 0xff) == SQLException.SQLITE_CONSTRAINT
                    ? new SQLException(SQLException.SQLITE_CONSTRAINT, e) : new SQLException(e);
        }
    }

    /** The rows of a query, read whole while the connection was held, as Android's cursor window holds them. */
    private static class RowCursor implements Cursor {

        private final List<Object[]> rows;
        private int position = -1;

        RowCursor(List<Object[]> rows) {
            this.rows = rows;
        }

        @Override
        public boolean moveToNext() {
            if (position < rows.size()) {
                position++;
            }
            return position < rows.size();
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || position >= rows.size();
        }

        @Override
        public String getString(int column) {
            Object value = rows.get(position)[column];
            // A blob is decoded as UTF-8 here, where Android's cursor window throws when a blob is
            // read as a string.
            return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value == null ? null : value.toString();
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public long getLong(int column) {
            Object value = rows.get(position)[column];
            // Text that is not a whole number throws NumberFormatException here, where Android's
            // cursor window reads its leading digits, or gives 0 when there are none.
            return value instanceof Number ? ((Number) value).longValue() : value == null ? 0 : Long.parseLong(value.toString());
        }

        @Override
        public byte[] getBlob(int column) {
            Object value = rows.get(position)[column];
            // A number comes back as the bytes of its text here, where Android's cursor window
            // throws for integer and float values read as a blob.
            return value instanceof byte[] ? (byte[]) value : value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isNull(int column) {
            return rows.get(position)[column] == null;
        }
    }

    /**
     * Revision ids "generation-digest": by generation as a number, then by digest; ids without a
     * generation compare as plain text.
     */
    static int compareRevIds(String revId1, String revId2) {
        int dash1 = revId1.indexOf('-');
        int dash2 = revId2.indexOf('-');
        if (dash1 > 0 && dash2 > 0) {
            try {
                int byGeneration = Long.compare(Long.parseLong(revId1.substring(0, dash1)), Long.parseLong(revId2.substring(0, dash2)));
                return byGeneration != 0 ? byGeneration : revId1.substring(dash1 + 1).compareTo(revId2.substring(dash2 + 1));
            } catch (NumberFormatException e) {
                // no generation: compare as text
            }
        }
        return revId1.compareTo(revId2);
    }

    /**
     * CouchDB view collation of two JSON texts, token by token: null < false < true < numbers <
     * strings < arrays < objects, a shorter array or object first. JSON compares strings with the
     * platform's Unicode collator, JSON_ASCII by character. JSON_RAW is CouchDB's raw order of
     * types (numbers < false < null < true < objects < arrays < strings) with strings by character.
     */
    static class JsonCollation extends Collation {

        static final int UNICODE = 0, RAW = 1, ASCII = 2;
        // token types in collation order
        private static final int END_ARRAY = 0, END_OBJECT = 1, COMMA = 2, COLON = 3, NULL = 4, FALSE = 5, TRUE = 6,
                NUMBER = 7, STRING = 8, ARRAY = 9, OBJECT = 10, ILLEGAL = 11;
        private static final int[] RAW_ORDER = {0, 1, 2, 3, 6, 5, 7, 4, 10, 9, 8, 11};
        private static final Collator COLLATOR = Collator.getInstance();

        private final int mode;

        JsonCollation(int mode) {
            this.mode = mode;
        }

        @Override
        protected int xCompare(String json1, String json2) {
            return compare(json1, json2, mode);
        }

        static int compare(String json1, String json2, int mode) {
            int[] at1 = {0};
            int[] at2 = {0};
            int depth = 0;
            do {
                int type1 = typeOf(json1, at1[0]);
                int type2 = typeOf(json2, at2[0]);
                if (type1 != type2) {
                    return mode == RAW ? Integer.compare(RAW_ORDER[type1], RAW_ORDER[type2]) : Integer.compare(type1, type2);
                }
                switch (type1) {
                    case NULL:
                    case TRUE:
                        at1[0] += 4;
                        at2[0] += 4;
                        break;
                    case FALSE:
                        at1[0] += 5;
                        at2[0] += 5;
                        break;
                    case NUMBER: {
                        double number1 = readNumber(json1, at1);
                        double number2 = readNumber(json2, at2);
                        if (number1 != number2) {
                            return number1 < number2 ? -1 : 1;
                        }
                        break;
                    }
                    case STRING: {
                        String string1 = readString(json1, at1);
                        String string2 = readString(json2, at2);
                        int diff = mode == UNICODE ? COLLATOR.compare(string1, string2) : string1.compareTo(string2);
                        if (diff != 0) {
                            return diff;
                        }
                        break;
                    }
                    case ARRAY:
                    case OBJECT:
                        at1[0]++;
                        at2[0]++;
                        depth++;
                        break;
                    case END_ARRAY:
                    case END_OBJECT:
                        at1[0]++;
                        at2[0]++;
                        depth--;
                        break;
                    case COMMA:
                    case COLON:
                        at1[0]++;
                        at2[0]++;
                        break;
                    default:
                        return 0;
                }
            } while (depth > 0);
            return 0;
        }

        private static int typeOf(String json, int at) {
            char c = at < json.length() ? json.charAt(at) : 0;
            switch (c) {
                case 'n': return NULL;
                case 'f': return FALSE;
                case 't': return TRUE;
                case '"': return STRING;
                case ']': return END_ARRAY;
                case '}': return END_OBJECT;
                case ',': return COMMA;
                case ':': return COLON;
                case '[': return ARRAY;
                case '{': return OBJECT;
                default: return c == '-' || (c >= '0' && c <= '9') ? NUMBER : ILLEGAL;
            }
        }

        private static double readNumber(String json, int[] at) {
            int end = at[0] + 1;
            while (end < json.length() && "0123456789.eE+-".indexOf(json.charAt(end)) >= 0) {
                end++;
            }
            double number = Double.parseDouble(json.substring(at[0], end));
            at[0] = end;
            return number;
        }

        private static String readString(String json, int[] at) {
            StringBuilder string = new StringBuilder();
            int i = at[0] + 1;
            for (char c = json.charAt(i); c != '"'; c = json.charAt(++i)) {
                if (c == '\\') {
                    c = json.charAt(++i);
                    switch (c) {
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u':
                            c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16);
                            i += 4;
                            break;
                        default: // \" \\ \/ stand for themselves
                    }
                }
                string.append(c);
            }
            at[0] = i + 1;
            return string.toString();
        }
    }
}
