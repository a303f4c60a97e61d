/*
 * Defines the networkStatus schema: an auto-increment id, a required eventTime and text columns
 * for event type, details and connection status. createTable serves new databases, and
 * upgradeTable adds the same table for old versions 1 to 7.
 */
package com.obrolio.storage.database2;

import android.database.sqlite.SQLiteDatabase;

public class NetworkStatusTable {

    public static void createTable(SQLiteDatabase db) {

        db.execSQL("create table networkStatus(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "eventTime INTEGER NOT NULL,"
                + "eventType  TEXT,"
                + "connectionDetails TEXT,"
                + "connectionStatus TEXT);");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Versions 1 to 7 run the create and fall through to the break. Versions 8 to 10 already
        // have the table, and any other version throws.
        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                //create table: networkStatus
                db.execSQL("create table networkStatus(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + "eventTime INTEGER NOT NULL,"
                        + "eventType  TEXT,"
                        + "connectionDetails TEXT,"
                        + "connectionStatus TEXT);");
            case 8:
            case 9:
            case 10:
                break;
            default:
                throw new IllegalStateException(
                        "onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }
}
