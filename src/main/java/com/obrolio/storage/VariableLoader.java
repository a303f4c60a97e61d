/*
 * Loads the running app's variables.xml into variables and keeps the values of persistent
 * variables in a store backed by PersistentVariableDao. migrateVariables runs once, guarded by a
 * preference flag. It copies the persistent variables' current data into the store and then calls
 * XmlUtils.resetPersistentVariables. restoreVariableData later copies the stored values onto the
 * variables that StorageManager holds. removeMismatchedVariables deletes stored entries that the
 * current file no longer matches.
 */
package com.obrolio.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.DataType;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.files.ZipStreams;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.database2.PersistentVariable;
import com.obrolio.storage.database2.PersistentVariableDao;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.XmlUtils;

import java.util.List;
import java.util.Map;

public class VariableLoader {
    public static final String TAG = "com.obrolio.storage.VariableLoader";

    public static Map<String, Variable> loadVariables() {
        // The default app, a missing file and unreadable content all give the same null result, so
        // callers cannot tell them apart.
        if (ObrolioLauncherApplication.instance.getCurrentApp().getAppId() == "$defaultApp") {
            return null;
        }
        StorageFile nextVariableFile = AppFiles.INSTANCE.getRunningAppFolder().child("variables.xml");
        if (nextVariableFile.exists()) {
            String contentString = ZipStreams.readAsString(nextVariableFile);
            if (contentString != null) {
                return XmlUtils.parseVariables(contentString);
            } else {
                Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "File variables.xml invalid content!");
            }
        } else {
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "File variables.xml not present!");
        }
        return null;
    }


    public static void migrateVariables() {
        // The flag is set only after saving and resetting finish, so if either of them throws, the
        // migration runs again on the next call.
        if (AgPreferences.containsPrefix("isPersitentVariablesMigrated")) {
            return;
        }
        //save the persistent variables into persistent variables table
        savePersistentVariables(ObrolioLauncherApplication.instance.getCurrentApp().getAppId());
        //reset previous persistent variable
        XmlUtils.resetPersistentVariables();
        AgPreferences.putBoolean("isPersitentVariablesMigrated", true);

    }

    private static void savePersistentVariables(String appId) {
        // Each call to loadVariables reads and parses the file again, so the loop works on a
        // second parse. Only variables flagged as persistent are stored, with their type, default
        // value and current data.
        if (loadVariables() != null) {
            for (java.util.Map.Entry<String, Variable> entry : VariableLoader.loadVariables().entrySet()) {
                if (entry.getValue().isPersistent()) {
                    PersistentVariableDao.INSTANCE.insertVariable(entry.getKey(), appId,
                            entry.getValue().getType(), entry.getValue().getDefaultValue(), entry.getValue().getData());
                }
            }
        }
    }

    public static void restoreVariableData() {
        // Only stored ids that already have a variable in StorageManager's map get their data set.
        // Other stored ids are ignored, and variables with no stored value keep their data.
        for (PersistentVariable storedItem : PersistentVariableDao.INSTANCE.listVariables(ObrolioLauncherApplication.instance.getCurrentApp().getAppId())) {
            Variable persistedVariable = StorageManager.getInstance().getVariables().get(storedItem.getId());
            if (persistedVariable != null) {
                persistedVariable.setData(storedItem.getValue());
            }
        }
    }

    /**
     * Deletes stored variables whose id is gone, whose type changed, or whose non-null default
     * value now serialises to different JSON. If the variables file does not load, nothing is
     * deleted.
     */
    public static void removeMismatchedVariables(String appId) {

        // Stored entries are listed before the file is read; if the file does not load, the method
        // returns without touching them.
        List<PersistentVariable> storedVariables = PersistentVariableDao.INSTANCE.listVariables(appId);
        Map<String, Variable> nextVariables = VariableLoader.loadVariables();
        if (nextVariables == null) {
            return;
        }
        for (PersistentVariable storedItem : storedVariables) {
            if (nextVariables.get(storedItem.getId()) == null) {
                PersistentVariableDao.INSTANCE.deleteVariable(storedItem.getId(), storedItem.getAppId());
            } else {
                Variable nextVariable = nextVariables.get(storedItem.getId());
                // The stored type is kept as a raw value and is mapped back through
                // DataType.getDataTypeByValue before it is compared with the enum.
                if (!(nextVariable.getType() == DataType.getDataTypeByValue(storedItem.getType()))) {
                    PersistentVariableDao.INSTANCE.deleteVariable(storedItem.getId(), storedItem.getAppId());
                } else {
                    try {
                        // Default values are compared as JSON strings only when both sides have a
                        // non-null default with a non-null value; if either side lacks one, the
                        // entry is kept. Example: a stored default that serialises to 5 and a new
                        // one that serialises to 6 deletes the entry.
                        if (nextVariable.getDefaultValue() != null && nextVariable.getDefaultValue().getValue() != null && (storedItem.getDefaultValue() != null && storedItem.getDefaultValue().getValue() != null && !((DtDataType) nextVariable.getDefaultValue().getValue()).dtToJsonString().equals(((DtDataType) storedItem.getDefaultValue().getValue()).dtToJsonString()))) {
                            PersistentVariableDao.INSTANCE.deleteVariable(storedItem.getId(), storedItem.getAppId());
                        }
                    } catch (Exception e) {
                        // A failed cast or serialisation is printed, and the entry stays in place.
                        e.printStackTrace();
                    }
                }
            }
        }


    }

}
