/*
 * Records command ids in the executedCommands table so callers can check whether a command has
 * already run and remove the record later. Every method catches its own failures and discards the
 * shared database instance through ObrolioDatabase.destroyInstance, then returns -1 or false.
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;

public class ExecutedCommandStore {

    /**
     * Returns the new row id, or -1. SQLiteDatabase.insert returns -1 instead of throwing on a
     * conflict, such as a commandId already present as the primary key.
     */
    public static long insertCommand(String commandId) {

        try {
            ContentValues values = new ContentValues();
            values.put("commandId", commandId);

            return ObrolioDatabase.getInstance().getDatabase().insert("executedCommands", null, values);
        } catch (Exception e) {
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    public static boolean deleteCommand(String commandId) {

        boolean result = false;
        try {
            ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM executedCommands WHERE commandId=?", new Object[]{String.valueOf(commandId)});
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return result;
    }

    /**
     * Returns true when a row with this id exists. String.valueOf turns a null id into the text
     * "null".
     */
    public static boolean isExecuted(String commandId) {

        boolean result = false;
        try {
            Cursor c = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM executedCommands WHERE commandId=?", new String[]{String.valueOf(commandId)});
            if (c != null) {
                if (c.getCount() > 0) {
                    result = true;
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return result;
    }
}
