/*
 * Creates the executedCommands table, keyed by commandId, for new databases, and adds it when
 * upgrading from schema version 1 or 2.
 */
package com.obrolio.storage.database2;

import android.database.sqlite.SQLiteDatabase;

public class ExecutedCommandTable {

    public static void createTable(SQLiteDatabase db) {

        db.execSQL("create table executedCommands(commandId TEXT PRIMARY KEY);");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Versions 1 and 2 run the create and then fall through to the break. Versions 3 to 10
        // already have the table, and any other version throws.
        switch (oldVersion) {
            case 1:
            case 2:
                db.execSQL("create table executedCommands(commandId TEXT PRIMARY KEY);");
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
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
