/*
 * Persists the activity's navigation stack of layouts and rebuilds it on restore. saveStack first
 * deletes the user's rows, then writes one Stack row per entry with stackIndex counting up from 1,
 * and writes the layout on screen last. restoreStack reads the rows in stackIndex order and
 * navigates to each layout by running a layout-change action. After each step it reloads variables
 * and widget state, and at the end it replaces pagerStack. Every database failure is caught,
 * printed and followed by ObrolioDatabase.destroyInstance().
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;

import java.util.Stack;

public class LayoutStackStorage 
{
	private final static String TAG = LayoutStackStorage.class.getName();
	
	/**
	 * Inserts one Stack row keyed by the current app and user, and returns the new row id, or -1
	 * when anything in the block throws.
	 */
	private static long saveStackEntry(LayoutActivity layoutActivity, int index, String layoutId)
	{
		try
		{
			final ContentValues contentValues = new ContentValues();

			contentValues.put("appId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
			contentValues.put("userId", layoutActivity.getCurrentUser().getUserId());
			contentValues.put("stackIndex", index);
			contentValues.put("layoutId", layoutId);

			Logger2.logGroup(LogGroup.SERVICE, TAG, "Stack saved: " 
					+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
					+ layoutActivity.getCurrentUser().getUserId() + ", " 
					+ index + ", " 
					+ layoutId);

			return ObrolioDatabase.getInstance().getDatabase().insert("Stack", null, contentValues);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return -1;
	}

	public static void saveStack(LayoutActivity layoutActivity)
	{
		clearStack(layoutActivity);

		int ix = 1; // start from 1

		// Each pagerStack value is a position in rootIds, and rootIds gives a history index.
		// idTable is then searched for the key mapped to that index to get the layout id. Value 0
		// is the root and is skipped, because restoreStack pushes it itself. Example: pagerStack
		// [0, 2, 5] writes rootIds[2] and rootIds[5] as stackIndex 1 and 2.
		for (Integer stackLayoutIndex : layoutActivity.pagerStack)
		{
			if (stackLayoutIndex > 0)
			{
				int layoutHistoryIndex = layoutActivity.rootIds.get(stackLayoutIndex);
				String layoutId = null;

				for (String key : layoutActivity.idTable.keySet())
				{
					if (layoutActivity.idTable.get(key) == layoutHistoryIndex)
					{
						layoutId = key;

						break;
					}
				}

				saveStackEntry(layoutActivity, ix++, layoutId);
			}
		}

		// The layout currently on screen is not on pagerStack, so it is saved last as the top
		// entry.
		if (layoutActivity.rootIds.size() > 0)
		{
			// Continuing the example, with seven rootIds, rootIds[6] is written here as stackIndex
			// 3.
			int layoutHistoryIndex = layoutActivity.rootIds.get(layoutActivity.rootIds.size() - 1);

			if (layoutHistoryIndex > 0)
			{
				String layoutId = null;

				for (String key : layoutActivity.idTable.keySet())
				{
					if (layoutActivity.idTable.get(key) == layoutHistoryIndex)
					{
						layoutId = key;

						break;
					}
				}

				saveStackEntry(layoutActivity, ix++, layoutId);
			}
		}
	}

	/**
	 * Deletes by userId alone, so the user's rows for every appId go, and it returns false on
	 * every path.
	 */
	public static boolean clearStack(LayoutActivity layoutActivity)
	{
		try
		{
			ObrolioDatabase.getInstance().getDatabase().delete("Stack", "userId=?", new String[] { String.valueOf(layoutActivity.getCurrentUser().getUserId()) });
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return false;
	}

	public static boolean restoreStack(LayoutActivity layoutActivity, View view)
	{
		try
		{
			final Stack<Integer> restoredStack = new Stack<Integer>();

			// Index 0 stands for the root layout, which saveStack never stores.
			restoredStack.push(0); // root element

			Cursor cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM Stack WHERE appId=? AND userId=? ORDER BY stackIndex", new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(layoutActivity.getCurrentUser().getUserId()) });

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						String stackIndex = cursor.getString(cursor.getColumnIndex("stackIndex"));

						if (Integer.parseInt(stackIndex) > 0)
						{
							String layoutId = cursor.getString(cursor.getColumnIndex("layoutId"));
							WidgetDataNode buttonNode = new WidgetDataNode("gn:act_toLayoutClick", "@+id/" + layoutId);

							// Navigation runs before the two restores below, so they act on the
							// layout that was just opened for this stackIndex.
							ActionResolver.getInstance().getActionHandlers().runAction(buttonNode, view);

							restoredStack.push(Integer.parseInt(stackIndex));

							VariableStorage.restoreVariables(layoutActivity);
							WidgetState.restoreLayout(layoutActivity, Integer.parseInt(stackIndex));

							Logger2.logGroup(LogGroup.SERVICE, TAG, "Stack restored: " 
								+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
								+ layoutActivity.getCurrentUser().getUserId() + ", " 
								+ stackIndex + ", " 
								+ layoutId);
						}
					}

					// The last pushed index is the layout saveStack wrote on top, which is now on
					// screen and not part of pagerStack. Example: rows 1, 2, 3 give [0, 1, 2, 3],
					// and [0, 1, 2] is kept.
					if (restoredStack.size() > 0)
					{
						restoredStack.pop();
					}

					layoutActivity.pagerStack = restoredStack;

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
}
