/*
 * Defines the persistentVariables table and creates it either on a fresh database or during an
 * upgrade from an older schema version. Both methods run the same CREATE TABLE statement, so an
 * upgraded database ends up with the same five columns as a new one. Any column change therefore
 * has to be made in every copy of that statement. The table has no key or unique constraint, so
 * one row per varId and appId is kept only by PersistentVariableDao.
 */
package com.obrolio.storage.database2

import android.database.sqlite.SQLiteDatabase

object PersistentVariableSchema {

    @JvmStatic
    fun createTable(db: SQLiteDatabase) {
        // varId, appId and type must be non-null, while defaultValue and value may be NULL, and
        // the embedded newlines and spaces are only whitespace to SQLite. The statement has no IF
        // NOT EXISTS, so execSQL throws an SQLException if the table already exists, and this must
        // run only on a database that lacks it.
        db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
    }


    /**
     * Takes the previous schema version, and each version from 1 to 10 has a branch that creates
     * the table. An upgrade from version 4, for example, creates it exactly as createTable would.
     */
    @JvmStatic
    fun upgradeTable(db: SQLiteDatabase, oldVersion : Int, newVersion : Int) {
        // Any oldVersion outside 1 to 10, such as 0 or 11, reaches the else branch and throws
        // IllegalStateException naming that version. A new schema version therefore needs its own
        // branch here.
        when(oldVersion){
            // As in createTable, the statement fails if a table named persistentVariables already
            // exists in the database being upgraded.
            1 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            2 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            3 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            4 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            5 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            6 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            7 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            8 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            9 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            10 -> {
                db.execSQL("create table persistentVariables\n                                                (varId TEXT NOT NULL,\n                                                appId TEXT NOT NULL,\n                                                type TEXT NOT NULL,\n                                                defaultValue TEXT,\n                                                value TEXT);")
            }
            else -> throw IllegalStateException("onUpgrade() with unknown oldVersion $oldVersion")
        }
    }
}
