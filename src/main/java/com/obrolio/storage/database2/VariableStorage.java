/*
 * Saves and restores the values of StorageManager's variables in the Variables table, one row per
 * app, user and variable id. saveVariables walks every variable, and because the table has no
 * unique key, it queries for an existing row before choosing update or insert. Values are stored
 * as the JSON text produced by dtToJsonString and are turned back by
 * BackupManager.deserializeValue using the variable's type. Any database exception is printed and
 * followed by ObrolioDatabase.destroyInstance().
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.StorageManager;

import java.util.Collection;

public class VariableStorage 
{
	private final static String TAG = VariableStorage.class.getName();
	
	/**
	 * Returns the new row id, or -1 if building the row or inserting it throws.
	 */
	private static long insertVariable(LayoutActivity layoutActivity, Variable variable)
	{
		try
		{
			final ContentValues contentValues = new ContentValues();

			contentValues.put("appId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
			contentValues.put("userId", layoutActivity.getCurrentUser().getUserId());
			contentValues.put("variableId", variable.getId());
			// A null value is stored as SQL NULL instead of JSON. The value is cast to DtDataType,
			// so any other type throws and ends in the catch below with -1.
			contentValues.put("value", (DtDataType) variable.getValue() == null ? null : ((DtDataType) variable.getValue()).dtToJsonString());

			Logger2.logGroup(LogGroup.SERVICE, TAG, "Variable saved: " 
					+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
					+ layoutActivity.getCurrentUser().getUserId() + ", " 
					+ variable.getId() + ", " 
					+ ((DtDataType) variable.getValue() == null ? null : ((DtDataType) variable.getValue()).dtToJsonString()));

			return ObrolioDatabase.getInstance().getDatabase().insert("Variables", null, contentValues);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return -1;
	}

	/**
	 * Rewrites the key columns with the same values along with value. It returns the number of
	 * rows matched, which is more than one when duplicate rows exist, or -1 on an exception.
	 */
	private static long updateVariable(LayoutActivity layoutActivity, Variable variable)
	{
		try
		{
			final ContentValues contentValues = new ContentValues();

			contentValues.put("appId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
			contentValues.put("userId", layoutActivity.getCurrentUser().getUserId());
			contentValues.put("variableId", variable.getId());
			contentValues.put("value", (DtDataType) variable.getValue() == null ? null : ((DtDataType) variable.getValue()).dtToJsonString());

			Logger2.logGroup(LogGroup.SERVICE, TAG, "Variable updated: " 
					+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
					+ layoutActivity.getCurrentUser().getUserId() + ", " 
					+ variable.getId() + ", " 
					+ ((DtDataType) variable.getValue() == null ? null : ((DtDataType) variable.getValue()).dtToJsonString()));

			return ObrolioDatabase.getInstance().getDatabase().update("Variables", contentValues, "appId=? AND userId=? AND variableId=?", new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(layoutActivity.getCurrentUser().getUserId()), String.valueOf(variable.getId()) });
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return -1;
	}

	/**
	 * Does nothing when StorageManager or its variable map is absent. Otherwise it upserts each
	 * variable, at the cost of one query plus one write per variable.
	 */
	public static void saveVariables(LayoutActivity layoutActivity)
	{
		if (StorageManager.getInstance() == null || StorageManager.getInstance().getVariables() == null)
			return;

		Collection<Variable> variables = StorageManager.getInstance().getVariables().values();

		for (Variable var : variables)
		{
			if (variableExists(layoutActivity, var))
				updateVariable(layoutActivity, var);
			else
				insertVariable(layoutActivity, var);
		}
	}

	/**
	 * True only when at least one row matches the app, user and variable id. False on no match or
	 * on any exception, which makes saveVariables insert.
	 */
	private static boolean variableExists(LayoutActivity layoutActivity, Variable variable)
	{
		try
		{
			Cursor cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM Variables WHERE appId=? AND userId=? AND variableId=?", new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(layoutActivity.getCurrentUser().getUserId()), String.valueOf(variable.getId()) });

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.close();
					
					return true;
				}
				else
				{
					cursor.close();
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return false;
	}

	/**
	 * Writes the stored values back into the live variables in StorageManager. A stored id with no
	 * matching variable is skipped. The cursor is not closed on the success path.
	 */
	public static boolean restoreVariables(LayoutActivity layoutActivity)
	{
		try
		{
			// Rows for the current app and user come back in no set order. Each row overwrites the
			// matching variable, so if several rows share an id, the data comes from whichever row
			// is read last.
			Cursor cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM Variables WHERE appId=? AND userId=?", new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(layoutActivity.getCurrentUser().getUserId()) });

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						String variableId = cursor.getString(cursor.getColumnIndex("variableId"));
						String value = cursor.getString(cursor.getColumnIndex("value"));
						Variable variable = StorageManager.getInstance().getVariables().get(variableId);

						if (variable == null)
							continue;

						// value is null when the variable was saved without one; what data that
						// becomes depends on deserializeValue.
						variable.setData(BackupManager.deserializeValue(variable.getType(), value));

						Logger2.logGroup(LogGroup.SERVICE, TAG, "Variable restored: " 
								+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
								+ layoutActivity.getCurrentUser().getUserId() + ", " 
								+ variable.getId() + ", " 
								+ value);
					}

					// True means rows were found, even if none of them matched a live variable.
					return true;
				}
				else
				{
					cursor.close();
				}
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return false;
	}

	/**
	 * Deletes every Variables row of the user regardless of appId, and returns false on every
	 * path.
	 */
	public static boolean clearVariables(LayoutActivity layoutActivity)
	{
		try
		{
			ObrolioDatabase.getInstance().getDatabase().delete("Variables", "userId=?", new String[] { String.valueOf(layoutActivity.getCurrentUser().getUserId()) });
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return false;
	}
}
