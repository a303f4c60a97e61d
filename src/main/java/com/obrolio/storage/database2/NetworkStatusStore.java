/*
 * Stores NetworkStatus entries in the networkStatus table and reads them back. An insert stamps
 * the current time and stores the enum resource keys, and the reader maps those keys back to
 * enums. Failures are printed and the shared database instance is discarded; the methods then
 * return -1, false or the rows collected so far.
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrolio.logging.Logger2;

import java.util.Date;
import java.util.HashSet;

public class NetworkStatusStore {

    /**
     * Logs the report, then inserts it and returns the row id. eventType and connectionStatus must
     * not be null, because calling getResourceKey on null throws and the method ends on the -1
     * path.
     */
    public static long insertNetworkStatus(NetworkStatus.EventType eventType, String connectionDetails, NetworkStatus.ConnectionStatus connectionStatus) {

        try {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, NetworkStatusStore.class.getName(), "New network report: \n" + "eventType: " + eventType + "\n" + "connectionStatus: " + connectionStatus + "\n" + connectionDetails);
            ContentValues values = new ContentValues();
            values.put("eventTime", new Date().getTime());
            values.put("eventType", eventType.getResourceKey());
            values.put("connectionDetails", connectionDetails);
            values.put("connectionStatus", connectionStatus.getResourceKey());

            return ObrolioDatabase.getInstance().getDatabase().insert("networkStatus", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
            return -1;
        }
    }

    public static boolean deleteNetworkStatus(int Id) {

        boolean result = false;
        try {
            // The int id is concatenated into the SQL as a quoted literal. SQLite's integer
            // affinity on the id column makes the text compare as a number.
            ObrolioDatabase.getInstance().getDatabase().execSQL("DELETE FROM networkStatus WHERE id='" + Id + "'");
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return result;
    }

    /**
     * Returns every row in no defined order. NetworkStatus does not override equals, so the
     * HashSet keeps each row even when two rows have identical fields.
     */
    public static HashSet<NetworkStatus> getNetworkStatuses() {

        HashSet<NetworkStatus> result = new HashSet<NetworkStatus>();
        try {
            Cursor c = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM networkStatus", null);
            // The do-while loop runs only when the cursor has at least one row, so an empty table
            // never reads from an empty cursor.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    NetworkStatus networkStatus = new NetworkStatus();
                    networkStatus.setId(c.getInt(c.getColumnIndex("id")));
                    networkStatus.setEventTime(c.getLong(c.getColumnIndex("eventTime")));
                    networkStatus.setEventType(NetworkStatus.EventType.fromResourceKey(c.getString(c.getColumnIndex("eventType"))));
                    networkStatus.setConnectionDetails(c.getString(c.getColumnIndex("connectionDetails")));
                    networkStatus.setConnectionStatus(NetworkStatus.ConnectionStatus.fromResourceKey(c.getString(c.getColumnIndex("connectionStatus"))));
                    result.add(networkStatus);
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return result;
    }
}
