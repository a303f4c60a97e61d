/*
 * Builds both tables on a new database and brings an older one up to date. On upgrade, the switch
 * on oldVersion has no breaks, so execution falls through from the matching case and every later
 * step runs in order.
 */
package com.obrolio.storage.database2;

import android.database.sqlite.SQLiteDatabase;

/**
 * Creates the users and applicationNames tables and upgrades them from older schema versions.
 */
public class DatabaseSchema3 {

    public static void createTables(SQLiteDatabase db) {
        // userId is the only typed column and the primary key. All other columns are free text,
        // and only userName is NOT NULL. UserStore stores each of them encrypted.
        db.execSQL("create table users(userId INTEGER PRIMARY KEY,userName text not null,p text,n text,ssoUser text,agUser text);");
        // This table has no primary key or unique constraint, so nothing in the schema stops two
        // rows with the same appId and languageCode.
        db.execSQL("create table applicationNames(appId text NOT NULL,languageCode text NOT NULL,value text NOT NULL);");
    }

    /**
     * Upgrades the tables from schema version 'oldVersion'; versions other than 1 to 10 are rejected.
     */
    public static void upgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            // Example: oldVersion 3 enters here at case 3, runs upgradeFrom3 through upgradeFrom9
            // by fall-through, then stops at the break under case 10.
            case 1:
                upgradeFrom1(db);
            case 2:
                upgradeFrom2(db);
            case 3:
                upgradeFrom3(db);
            case 4:
                upgradeFrom4(db);
            case 5:
                upgradeFrom5(db);
            case 6:
                upgradeFrom6(db);
            case 7:
                upgradeFrom7(db);
            case 8:
                upgradeFrom8(db);
            case 9:
                upgradeFrom9(db);
            case 10:
                break;
            default:
                throw new IllegalStateException("onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    private static void upgradeFrom1(SQLiteDatabase db) {
        // This is the same statement as in createTables, so a database upgraded from version 1
        // ends up with the same applicationNames table as a new one.
        db.execSQL("create table applicationNames(appId text NOT NULL,languageCode text NOT NULL,value text NOT NULL);");
    }

    private static void upgradeFrom2(SQLiteDatabase db) {
    }

    private static void upgradeFrom3(SQLiteDatabase db) {
    }

    private static void upgradeFrom4(SQLiteDatabase db) {
    }

    private static void upgradeFrom5(SQLiteDatabase db) {
    }

    private static void upgradeFrom6(SQLiteDatabase db) {
    }

    private static void upgradeFrom7(SQLiteDatabase db) {
    }

    private static void upgradeFrom8(SQLiteDatabase db) {
    }

    private static void upgradeFrom9(SQLiteDatabase db) {
    }
}
