/*
 * Collects storage operations and runs them so that they commit or roll back together across
 * several Couchbase Lite databases. Operations are kept in a set in the order they were added.
 * commitPendingTransactions gathers the distinct database names and opens one transaction per
 * database, each nested inside the one before. Inside each transaction it runs that database's
 * queued operations through StorageManager. A failed write, update or delete, or a query with no
 * rows, makes the nested callbacks return false. The queue keeps its contents after a commit until
 * clearPendingTransactions is called.
 */
package com.obrolio.storage;

import com.couchbase.lite.Database;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.logging.Logger2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransactionQueue {

    private static final String TAG = "com.obrolio.storage.TransactionQueue";

    /**
     * QUERY checks rather than changes: the step fails when the query returns no rows.
     */
    enum TransactionType {WRITE, UPDATE, DELETE, QUERY}

    /**
     * Created on the first add, and null until then. A LinkedHashSet keeps the order in which
     * operations were added, and that is the order they run in.
     */
    private Set<Transaction> pendingTransactions;

    /**
     * Adds a single storage operation into the queue so that it can be executed in a single transaction
     */
    void addPendingTransaction(final Transaction transaction) {
        if (pendingTransactions == null) {
            pendingTransactions = new LinkedHashSet<>();
        }
        // Transaction does not override equals, so only the same instance counts as a duplicate;
        // two operations with equal contents are both queued.
        if (!pendingTransactions.contains(transaction)) {
            pendingTransactions.add(transaction);
        } else {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Row already added to pending transactions, skipping.");
        }
    }


    public void clearPendingTransactions() {
        if (pendingTransactions != null) {
            pendingTransactions.clear();
        }
    }

    /**
     * This should run a transaction with the pending elements stored in pendingTransactions
     */
    public boolean commitPendingTransactions() {
        // A null set means nothing was ever added. A set that was added to and then cleared
        // instead reaches runInTransactions with no databases and returns true.
        if (pendingTransactions == null) {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "No transactions in queue, aborting.");
            return false;
        }
        // A HashSet keeps one entry per database, and the nesting order is that set's iteration
        // order, not queue order. Example: operations on a, b, a give two nested transactions, and
        // both a operations run inside a's transaction.
        final Set<String> databases = new HashSet<>();
        for (Transaction transaction : pendingTransactions) {
            databases.add(transaction.databaseName);
        }
        return runInTransactions(new ArrayList<>(databases), 0);
    }

    /**
     * Runs each database's transaction inside the one of the database before it, on this thread.
     * Each therefore returns false if its own or any later database failed, so all of them roll
     * back together.
     */
    private boolean runInTransactions(final List<String> databaseNames, final int index) {
        // Past the last database every transaction is open and all operations have succeeded, so
        // the innermost callback reports success.
        if (index == databaseNames.size()) {
            return true;
        }
        final String databaseName = databaseNames.get(index);
        Database database = StorageManager.getInstance().getDatabaseManager().getDatabase(databaseName);
        // The && skips opening any later database once this database's operations fail.
        return database.runInTransaction(() -> executeTransactionsFor(databaseName) && runInTransactions(databaseNames, index + 1));
    }

    private boolean executeTransactionsFor(String databaseName) {
        // Runs this database's operations in queue order and stops at the first failure;
        // operations for other databases are passed over here.
        boolean result = true;
        for (Transaction transaction : pendingTransactions) {
            if (result) {
                if (transaction.databaseName.equals(databaseName)) {
                    if (transaction.getType() == TransactionType.WRITE) {
                        result = StorageManager.getInstance().insert(transaction.getDatabaseName(), transaction.getTableName(), transaction.getTable(), transaction.getValues(), true);
                    } else if (transaction.getType() == TransactionType.UPDATE) {
                        result = StorageManager.getInstance().update(transaction.getDatabaseName(), transaction.getTableName(), transaction.getTable(), transaction.getValues(), true);
                    } else if (transaction.getType() == TransactionType.DELETE) {
                        result = StorageManager.getInstance().delete(transaction.getDatabaseName(), transaction.entryKey, true);
                    } else if (transaction.getType() == TransactionType.QUERY) {
                        DtRows dtRows = StorageManager.getInstance().query(transaction.getQuery().getDatabaseName(), transaction.getTableName(), transaction.getQuery().getColumns(), transaction.getQuery().getSelection(), transaction.getQuery().getSelectionArgs(),
                                transaction.getQuery().getGroupBy(), transaction.getQuery().getOrderBy(), transaction.getQuery().getLimit(), true, null);
                        // A null or empty result fails the step, which makes this callback and
                        // every enclosing one return false.
                        if (dtRows == null || dtRows.getRows().size() <= 0) {
                            result = false;
                        }
                    }
                }
            } else {
                // Runs on the iteration after a failure: it logs the transaction reached next and
                // ends the loop, so nothing queued after the failure runs.
                Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Transaction failed, transaction table name: " + transaction.getTableName() + ", transaction entry: " + transaction.getValues());
                break;
            }
        }
        return result;
    }

    /**
     * One queued operation. It is an inner, non-static class, so each instance is tied to a
     * TransactionQueue instance.
     */
    public class Transaction {
        String tableName;
        String databaseName;
        TransactionType type = TransactionType.WRITE;
        String entryKey;
        Table table;
        Query query;
        Map<String, Object> values;
        AgUser user;

        /**
         * Leaves the type as WRITE and holds the table, values and an optional query.
         */
        Transaction(String database, String tableName, Table table, Map<String, Object> values, Query params, AgUser user) {
            this.databaseName = database;
            this.tableName = tableName;
            this.table = table;
            this.values = values;
            this.query = params;
            this.user = user;
        }

        /**
         * Marks an UPDATE of the entry with the given key.
         */
        Transaction(String database, String tableName, String entryKey, Table table, Map<String, Object> values, AgUser user) {
            this.type = TransactionType.UPDATE;
            this.databaseName = database;
            this.tableName = tableName;
            this.entryKey = entryKey;
            this.table = table;
            this.values = values;
            this.query = query;
            this.user = user;
        }

        /**
         * A delete holds only the database and the entry key; every other field stays null, so
         * getTableName and getValues return null for it.
         */
        Transaction(String database, String entryKey) {
            this.databaseName = database;
            this.type = TransactionType.DELETE;
            this.entryKey = entryKey;
        }

        TransactionType getType() {
            return this.type;
        }

        public Table getTable() {
            return table;
        }

        public Map<String, Object> getValues() {
            return values;
        }

        public String getTableName() {
            return tableName;
        }

        public String getDatabaseName() {
            return databaseName;
        }

        public Query getQuery() {
            return query;
        }
    }
}
