/*
 * Saves and restores the current app's per-user session state (layout stack, current widget state
 * and variables) in the local database, and turns JSON strings back into typed values. runBackup
 * checks the restore setting, the app and user ids, the busy state and the two in-progress flags,
 * then runs the save steps on a new thread. runRestore rebuilds only the layout stack, on the
 * caller's thread. backupInProgress and restoreInProgress are shared static state, and runBackup
 * refuses to start while either is true. isRestoreEnabled reads the restoreEnabled setting from
 * common.xml once and keeps the result in restoreEnabledCache.
 */
package com.obrolio.storage.database2;

import android.database.Cursor;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.storage2.AppFiles;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.XmlUtils;

import java.util.Map;

public class BackupManager {

    private static String logTag = "com.obrolio.storage.database2.BackupManager";
    /**
     * Set by the backup thread for the length of one backup run and read by runBackup's guard.
     */
    public static boolean backupInProgress;
    /**
     * Raised by runRestore for the length of a restore so that runBackup returns early during it.
     */
    public static boolean restoreInProgress;
    /**
     * Null means the setting has not been read yet; isRestoreEnabled fills it on its first call
     * and reuses it afterwards.
     */
    public static Boolean restoreEnabledCache;
    public static Boolean backupAllowed;

    static String getLogTag() {
        return logTag;
    }

    /**
     * Builds a GnValue with the given datatype and fills its value by dispatching on the datatype
     * to the matching Dt class's dtFromJsonString. A null jsonString gives a GnValue with only the
     * datatype set, and so does any datatype the switch does not list. Any exception is printed
     * rather than thrown, and the GnValue is returned with whatever was set before the failure.
     */
    public static GnValue deserializeValue(DataType datatype, String jsonString){

        GnValue variable = new GnValue();

        try {
            variable.setDatatype(datatype);
            if(jsonString == null){
                return variable;
            }

            switch (datatype) {
                case ASSIGNMENT:
                    variable.setValue(new DtAssignment().dtFromJsonString(jsonString));
                    break;
                case COUNTER:
                    variable.setValue(new DtCounter().dtFromJsonString(jsonString));
                    break;
                case DATE:
                    variable.setValue(new DtDate().dtFromJsonString(jsonString));
                    break;
                case DATETIME:
                    variable.setValue(new DtDateTime().dtFromJsonString(jsonString));
                    break;
                case EMAIL:
                    variable.setValue(new DtEmail().dtFromJsonString(jsonString));
                    break;
                case ENUM:
                    variable.setValue(new DtEnum().dtFromJsonString(jsonString));
                    break;
                case FREQUENCY:
                    variable.setValue(new DtFrequency().dtFromJsonString(jsonString));
                    break;
                case GPS:
                    variable.setValue(new DtGps().dtFromJsonString(jsonString));
                    break;
                case IBEACON:
                    variable.setValue(new DtIBeacon().dtFromJsonString(jsonString));
                    break;
                case INTEGER:
                    variable.setValue(new DtInteger().dtFromJsonString(jsonString));
                    break;
                case LONG:
                    variable.setValue(new DtLong().dtFromJsonString(jsonString));
                    break;
                // All five media kinds share DtMedia parsing, while the GnValue keeps the specific
                // datatype set above.
                case AUDIO:
                case DOCUMENTS:
                case PICTURES:
                case VIDEO:
                case SIGNATURES:
                    variable.setValue(new DtMedia().dtFromJsonString(jsonString));
                    break;
                case NUMBER:
                    variable.setValue(new DtNumber().dtFromJsonString(jsonString));
                    break;
                case PHONENUMBERS:
                    variable.setValue(new DtPhoneNumbers().dtFromJsonString(jsonString));
                    break;
                case POINTER:
                    variable.setValue(new DtPointer().dtFromJsonString(jsonString));
                    break;
                case ROWS:
                    // Parsing the rows can leave cell values that are not DtDataType instances.
                    // Each such cell is written back to JSON with the shared mapper and parsed
                    // again through this method with the cell's own datatype. For example, a DATE
                    // cell holding a raw value becomes a JSON string, passes through
                    // deserializeValue(DATE, ...) and is replaced by the DtDate result. Null cells
                    // and cells that already hold a DtDataType are left as they are.
                    DtRows rows = (DtRows) new DtRows().dtFromJsonString(jsonString);
                    for (Map<String, GnValue> row : rows.getRows()) {
                        for (GnValue cell : row.values()) {
                            if (cell.getValue() != null && !(cell.getValue() instanceof DtDataType)) {
                                String cellString = ObrolioLauncherApplication.mapper.writeValueAsString(cell.getValue());
                                cell.setValue(deserializeValue(cell.getDatatype(), cellString).getValue());
                            }
                        }
                    }
                    variable.setValue(rows);
                    break;
                case ROWSCOLUMN:
                    // This is the same per-cell normalisation as for ROWS, applied to a single
                    // flat list of cells.
                    DtRowsColumn rowsColumn = (DtRowsColumn) new DtRowsColumn().dtFromJsonString(jsonString);
                    for (GnValue cell : rowsColumn.getRowsColumn()) {
                        if (cell.getValue() != null && !(cell.getValue() instanceof DtDataType)) {
                            String cellString = ObrolioLauncherApplication.mapper.writeValueAsString(cell.getValue());
                            cell.setValue(deserializeValue(cell.getDatatype(), cellString).getValue());
                        }
                    }
                    variable.setValue(rowsColumn);
                    break;
                case STATUS:
                    variable.setValue(new DtStatus().dtFromJsonString(jsonString));
                    break;
                case TEXT:
                    variable.setValue(new DtText().dtFromJsonString(jsonString));
                    break;
                case TIME:
                    variable.setValue(new DtTime().dtFromJsonString(jsonString));
                    break;
                case WEEKDAY:
                    variable.setValue(new DtWeekDay().dtFromJsonString(jsonString));
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return variable;
    }

    /**
     * Returns without doing anything when restore is disabled, when the current app has no id or
     * is "$defaultApp", when there is no current user or user id, when a backup or restore is
     * running, or when the activity reports busy. Otherwise it starts a background thread and
     * returns at once, so callers cannot wait for the backup to finish.
     */
    public static void runBackup(final LayoutActivity activity) {

        if (!isRestoreEnabled()) {
            return;
        }

        if (ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() == null ||
                ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().equals("$defaultApp") ||
                activity.getCurrentUser() == null ||
                activity.getCurrentUser().getUserId() == null ||
                backupInProgress ||
                restoreInProgress ||
                activity.isBusy()) {
            return;
        }
        Thread backupThread = new Thread(new Runnable() {
            @Override
            public void run() {
                backupInProgress = true;
                Logger2.logGroup(Logger2.LogGroup.SERVICE, getLogTag(), "Backup started!");
                try {
                    // The order is stack, then the current layout's widget state, then variables.
                    // An exception in one step skips the later steps for this run.
                    LayoutStackStorage.saveStack(activity);
                    WidgetState.saveCurrentLayout(activity);
                    VariableStorage.saveVariables(activity);
                    Logger2.logGroup(Logger2.LogGroup.SERVICE, getLogTag(), "Backup finished!");
                } catch (Exception ex) {
                    Logger2.logGroup(Logger2.LogGroup.SERVICE, getLogTag(), "Backup error!");
                    ex.printStackTrace();
                }
                // This line is reached after both success and a caught failure, so a failed backup
                // does not block later ones.
                backupInProgress = false;
            }
        });
        backupThread.start();
    }

    /**
     * Runs synchronously on the caller's thread and restores only the layout stack, passing the
     * view through. It does not check isRestoreEnabled itself; hasStackEntries does. Exceptions
     * are logged and swallowed, and restoreInProgress is cleared either way.
     */
    public static void runRestore(final LayoutActivity activity, View view) {

        restoreInProgress = true;
        try {
            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "Restore started!");
            LayoutStackStorage.restoreStack(activity, view);
            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "Restore finished!");
        } catch (Exception ex) {
            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "Restore error!");
            ex.printStackTrace();
        }
        restoreInProgress = false;
    }

    /**
     * Clears variables, the stack, widget state and widget attributes, in that order. The first
     * exception stops the remaining steps and is only printed, so a partial delete is possible,
     * and "Backup deleted!" is logged only when all four steps succeed.
     */
    public static void deleteBackup(LayoutActivity activity) {

        try {
            VariableStorage.clearVariables(activity);
            LayoutStackStorage.clearStack(activity);
            WidgetState.clearWidgets(activity);
            WidgetAttributeStorage.clearWidgetAttributes(activity);
            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag, "Backup deleted!");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only when restore is enabled and the Stack table has at least one row for the
     * current app id and user id. Any exception, including one from a missing current user, is
     * printed, the shared database instance is discarded through destroyInstance, and false is
     * returned.
     */
    public static boolean hasStackEntries(LayoutActivity activity) {

        try {
            if (!isRestoreEnabled()) {
                return false;
            }
            Cursor cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM Stack WHERE appId=? AND userId=? ORDER BY stackIndex", new String[]{String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(activity.getCurrentUser().getUserId())});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    return true;
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return false;
    }

    /**
     * A missing common.xml, a missing restoreEnabled key or any text that Boolean.parseBoolean
     * rejects is cached as false. For example, "TRUE" gives true and "yes" gives false.
     */
    public static boolean isRestoreEnabled() {

        if (restoreEnabledCache == null) {
            if (AppFiles.INSTANCE.getSettingsFolder().child("common.xml").exists()) {
                String value = XmlUtils.getStringResource(AppFiles.INSTANCE.getSettingsFolder().child("common.xml"), "restoreEnabled");
                restoreEnabledCache = (value != null && Boolean.parseBoolean(value));
            } else {
                restoreEnabledCache = false;
            }
        }
        return restoreEnabledCache;
    }
}
