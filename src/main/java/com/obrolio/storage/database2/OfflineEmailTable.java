/*
 * Defines the offlineEmails schema for new databases and brings older schemas up to date on
 * upgrade. upgradeTable relies on switch fall-through: it enters at the case for the old version
 * and runs every later step in order. Each step has its own try, so a failing step, such as adding
 * a column that already exists, is printed and skipped instead of stopping the upgrade. For
 * example, an upgrade from version 5 adds senderName, then requestId, statusMessage and username,
 * then emailType.
 */
package com.obrolio.storage.database2;

import android.database.sqlite.SQLiteDatabase;

public class OfflineEmailTable {

    public static void createTable(SQLiteDatabase db) {

        db.execSQL("create table offlineEmails(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "subject TEXT,"
                + "body TEXT,"
                + "recipient TEXT,"
                + "cc TEXT,"
                + "bcc TEXT,"
                + "attachments TEXT,"
                + "senderName TEXT,"
                + "requestId TEXT,"
                + "statusMessage TEXT,"
                + "username TEXT,"
                + "emailType TEXT"
                + ");");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        switch (oldVersion) {
            case 1:
            case 2:
            case 3:
                //create table: emails
                try {
                    db.execSQL("create table offlineEmails(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + "subject TEXT,"
                            + "body TEXT,"
                            + "recipient TEXT,"
                            + "cc TEXT,"
                            + "bcc TEXT,"
                            + "attachments TEXT,"
                            + "senderName TEXT,"
                            + "requestId TEXT,"
                            + "statusMessage TEXT,"
                            + "username TEXT,"
                            + "emailType TEXT"
                            + ");");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 4:
                //add column attachments to email
                try {
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN attachments TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 5:
                //add column senderName to email
                try {
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN senderName TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 6:
            case 7:
            case 8:
                //add columns requestId, statusMessage and username to email
                try {
                    // The three ALTERs share one try, so if requestId already exists,
                    // statusMessage and username are not attempted in this step.
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN requestId TEXT;");
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN statusMessage TEXT;");
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN username TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            case 9:
            case 10:
                //add column emailType to email
                try {
                    db.execSQL("ALTER TABLE offlineEmails ADD COLUMN emailType TEXT;");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only versions 1 to 10 reach this break; any other old version throws below.
                break;
            default:
                throw new IllegalStateException(
                        "onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }
}
