/*
 * Owns the one SQLiteOpenHelper for the app's database and hands schema creation and upgrades to
 * the table modules in a fixed order. getInstance lazily builds the helper from the application
 * context, and callers then use getDatabase for a writable handle. destroyInstance closes that
 * handle and drops the singleton, so the next getInstance call builds a fresh helper; the widget
 * storage code calls it after database errors.
 */
package com.obrolio.storage.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;

/**
 * Single process-wide SQLite helper for the file obrolio.sqlite; every table module is created and
 * upgraded through it.
 */
public class ObrolioDatabase extends SQLiteOpenHelper {
    private static final String logTag = "com.obrolio.storage.database2.ObrolioDatabase";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new numbers the
     * next time the database is opened; a new file goes through onCreate instead.
     */
    private static final int DATABASE_VERSION = 11;
    private static ObrolioDatabase instance;
    private static final String DATABASE_NAME = "obrolio.sqlite";

    private ObrolioDatabase(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag,"Assigning database instance to using services: " + DATABASE_NAME);
        // Runs only when the database file does not exist yet; each module's create method is
        // called in this order.
        DatabaseSchema3.createTables(db);
        DatabaseSchema2.createUserApplicationsTable(db);
        ExecutedCommandTable.createTable(db);
        OfflineEmailTable.createTable(db);
        DatabaseSchema.createTables(db);
        NetworkStatusTable.createTable(db);
        PersistentVariableSchema.createTable(db);

    }



    /**
     * synchronized so that concurrent first calls cannot build two helpers; the application
     * context keeps the helper independent of any single activity.
     */
    public static synchronized ObrolioDatabase getInstance() {
        if (instance == null) {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag,"Creating instance of database: " + DATABASE_NAME);
            instance = new ObrolioDatabase(ObrolioLauncherApplication.instance.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every module receives both version numbers and decides for itself which steps apply.
        DatabaseSchema3.upgradeTables(db, oldVersion, newVersion);
        DatabaseSchema2.upgradeAll(db, oldVersion, newVersion);
        ExecutedCommandTable.upgradeTable(db, oldVersion, newVersion);
        OfflineEmailTable.upgradeTable(db, oldVersion, newVersion);
        DatabaseSchema.upgradeTables(db, oldVersion, newVersion);
        NetworkStatusTable.upgradeTable(db, oldVersion, newVersion);
        PersistentVariableSchema.upgradeTable(db, oldVersion, newVersion);
    }

    public SQLiteDatabase getDatabase() {
        // getWritableDatabase opens or reuses the connection and runs onCreate or onUpgrade first
        // when the file needs it.
        return instance.getWritableDatabase();
    }


    public static void destroyInstance() {
        Logger2.logGroup(Logger2.LogGroup.DATABASE, logTag,"Destroying instance of database: " + DATABASE_NAME);
        // When no instance exists, this only logs.
        if (instance != null) {
            instance.getDatabase().close();
            instance = null;
        }
    }

}
