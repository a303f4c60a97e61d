/*
 * Reads and writes rows of the persistentVariables table through the shared ObrolioDatabase
 * instance. GnValue objects are turned into JSON text on the way in and back into GnValue objects
 * on the way out. insertVariable, updateVariable and deleteVariable each call hasVariable first,
 * so the insert-once rule and the skip for missing rows both depend on that lookup. listVariables
 * returns the rows for one appId as PersistentVariable objects and keeps type as the raw stored
 * text.
 */
package com.obrolio.storage.database2

import android.content.ContentValues
import com.obrolio.entities.DataType
import com.obrolio.entities.datatypes.interfaces.DtDataType
import com.obrolio.logging.Logger2
import com.obrolio.storage.GnValue

/**
 * Stores persistent variables, one row per pair of varId and appId. Errors are printed and reset
 * ObrolioDatabase rather than thrown.
 */
object PersistentVariableDao {

    /**
     * Holds the simple class name of this object and tags the log line written when an insert is
     * skipped.
     */
    private val TAG = javaClass.simpleName

    fun insertVariable(
        id: String,
        appId: String,
        type: DataType,
        defaultValue: GnValue?,
        value: GnValue?
    ) {

        try {

            // The table has no unique constraint, so this check is what keeps one row per varId
            // and appId. A second insert for the same pair is logged and dropped, and the stored
            // values stay unchanged.
            if(hasVariable(id, appId)) {
                Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "Variable not inserted: $appId , already exists.")
                return
            }

            val contentValues = ContentValues().apply {
                // A value is written only when both the GnValue and its inner value are present.
                // The inner value is stored as JSON only if it is a DtDataType; any other kind
                // becomes null through the safe cast.
                if (value != null && value.value != null)
                    put("value", (value.value as? DtDataType)?.dtToJsonString())
                else
                    putNull("value")

                if (defaultValue != null && defaultValue.value != null)
                    put("defaultValue", (defaultValue.value as? DtDataType)?.dtToJsonString())
                else
                    putNull("defaultValue")

                put("varId", id)
                put("appId", appId)
                put("type", type.value)
            }

            ObrolioDatabase.getInstance().getDatabase().insert("persistentVariables", null, contentValues)
        }
        catch (e : Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }
    }

    /**
     * Counts the rows that match both keys and reports whether there is at least one. A null appId
     * is bound as the text "null" by toString(). On any exception it prints the trace, drops the
     * database instance and returns false.
     */
    fun hasVariable(id: String, appId: String?) : Boolean {
        var containsVariable = false

        try {

            val variable = ObrolioDatabase.getInstance().getDatabase().rawQuery(
                """SELECT 
                            * 
                        FROM persistentVariables 
                        WHERE varId = ? AND 
                            appId = ?""".trimMargin(), arrayOf(id, appId.toString())
            )

            if(variable != null) {

                containsVariable = (variable.getCount() > 0)

                variable.close()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }

        return containsVariable
    }

    /**
     * Overwrites both value columns of an existing row, and writes nothing when hasVariable finds
     * no match. Unlike insertVariable, a GnValue whose inner value is null or not a DtDataType
     * stores null in that column, and only a null GnValue itself goes straight to putNull.
     */
    fun updateVariable(
        id: String,
        appId: String,
        defaultValue: GnValue?,
        value: GnValue?
    ) {
        try {

            val contentValues = ContentValues().apply {
                if (value == null)
                    putNull("value")
                else
                    put("value", (value.value as? DtDataType)?.dtToJsonString())

                if (defaultValue == null)
                    putNull("defaultValue")
                else
                    put("defaultValue", (defaultValue.value as? DtDataType)?.dtToJsonString())
            }

            if(hasVariable(id, appId))
                ObrolioDatabase.getInstance().getDatabase().update("persistentVariables", contentValues, "varId = ? AND appId = ?", arrayOf(id, appId))
        }
        catch (e : Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }
    }

    /**
     * returns true if deleted
     */
    fun deleteVariable(
        id: String,
        appId: String
    ) : Boolean {

        val hasVar = hasVariable(id, appId)

        if(hasVar) {

            try {
                val deleted =
                    ObrolioDatabase.getInstance().getDatabase().delete("persistentVariables", "varId = ? AND appId = ?", arrayOf(id, appId))

                // delete returns the number of rows removed, so any positive count reports true,
                // including a count above one.
                return deleted != 0
            }
            catch (e : Exception) {
                e.printStackTrace()
                ObrolioDatabase.destroyInstance()
                return false
            }
        }

        return false
    }

    /**
     * Returns an empty list when no row matches or when the query fails.
     */
    fun listVariables(appId: String?) : List<PersistentVariable> {

        val list = arrayListOf<PersistentVariable>()

        try {
            val persistentVariables = ObrolioDatabase.getInstance().getDatabase().rawQuery(
                """SELECT 
                            * 
                        FROM persistentVariables 
                        WHERE appId = ?""".trimMargin(), arrayOf(appId.toString())
            )


            if(persistentVariables != null) {

                if(persistentVariables.getCount() > 0) {

                    persistentVariables.moveToFirst()

                    do {


                        val id = persistentVariables.getString(persistentVariables.getColumnIndex("varId"))
                        // Reads the row's own appId, which shadows the parameter of the same name.
                        val appId = persistentVariables.getString(persistentVariables.getColumnIndex("appId"))
                        val type = persistentVariables.getString(persistentVariables.getColumnIndex("type"))

                        // The stored type text is mapped back to a DataType so that the JSON in
                        // defaultValue and value can be turned back into GnValue objects.
                        val defaultValue: GnValue? = BackupManager.deserializeValue(DataType.getDataTypeByValue(persistentVariables.getString(persistentVariables.getColumnIndex("type"))), persistentVariables.getString(persistentVariables.getColumnIndex("defaultValue")))

                        val value: GnValue? = BackupManager.deserializeValue(DataType.getDataTypeByValue(persistentVariables.getString(persistentVariables.getColumnIndex("type"))), persistentVariables.getString(persistentVariables.getColumnIndex("value")))

                        list.add(PersistentVariable(id, appId, type, defaultValue, value))

                    } while (persistentVariables.moveToNext())
                }

                persistentVariables.close()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }

        return list
    }


}
