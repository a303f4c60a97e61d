/*
 * Persists per-widget state as attribute/value rows keyed by app, user, layout id and widget id.
 * saveWidgetAttributes always writes visibility and enabled. It then adds dropdown lists as JSON
 * for the two dropdown widget types and the checked button's position for radio groups, each time
 * checking for an existing row to choose update or insert. restoreWidgetAttributes reads the rows
 * back and applies each one by attribute name, casting the view to the type that attribute needs.
 * Database exceptions are printed and followed by ObrolioDatabase.destroyInstance(), while
 * serialization failures during saving are only printed.
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DropdownData;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnRadioButton;
import com.obrolio.widgets.GnRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class WidgetAttributeStorage 
{
	private final static String TAG = WidgetAttributeStorage.class.getName();
	
	/**
	 * Returns the new row id, or -1 when an exception is thrown.
	 */
	private static long insertAttribute(LayoutActivity layoutActivity, String layoutId, String widgetId, String attribute, String value)
	{
		try
		{
			final ContentValues contentValues = new ContentValues();

			contentValues.put("appId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
			contentValues.put("userId", layoutActivity.getCurrentUser().getUserId());
			contentValues.put("layoutId", layoutId);
			contentValues.put("widgetId", widgetId);
			contentValues.put("attribute", attribute);
			contentValues.put("value", value);

			Logger2.logGroup(LogGroup.SERVICE, TAG, "Widget attribute saved: " 
					+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
					+ layoutActivity.getCurrentUser().getUserId() + ", " 
					+ layoutId + ", " 
					+ widgetId + ", " 
					+ attribute + ", " 
					+ value);

			return ObrolioDatabase.getInstance().getDatabase().insert("WidgetAttributes", null, contentValues);
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return -1;
	}

	/**
	 * Returns the count of rows that match all five key columns, or -1 on an exception.
	 */
	private static long updateAttribute(LayoutActivity layoutActivity, String layoutId, String widgetId, String attribute, String value)
	{
		try
		{
			final ContentValues contentValues = new ContentValues();

			contentValues.put("appId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
			contentValues.put("userId", layoutActivity.getCurrentUser().getUserId());
			contentValues.put("layoutId", layoutId);
			contentValues.put("widgetId", widgetId);
			contentValues.put("attribute", attribute);
			contentValues.put("value", value);

			Logger2.logGroup(LogGroup.SERVICE, TAG, "Widget attribute updated: " 
					+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
					+ layoutActivity.getCurrentUser().getUserId() + ", " 
					+ layoutId + ", " 
					+ widgetId + ", " 
					+ attribute + ", " 
					+ value);

			return ObrolioDatabase.getInstance().getDatabase().update("WidgetAttributes", contentValues, "appId=? AND userId=? AND layoutId=? AND widgetId=? AND attribute=?", new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(layoutActivity.getCurrentUser().getUserId()), String.valueOf(layoutId), String.valueOf(widgetId), String.valueOf(attribute) });
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return -1;
	}

	/**
	 * Each attribute costs an existence query plus an insert or update, so a plain view takes four
	 * statements and each extra attribute adds two more.
	 */
	public static void saveWidgetAttributes(LayoutActivity layoutActivity, View widget, String layoutId, String widgetId)
	{
		if (attributeExists(layoutActivity, layoutId, widgetId, "visibility"))
		{
			// Visibility is stored as its integer constant in text form, and enabled as "true" or
			// "false"; restore parses them back the same way.
			updateAttribute(layoutActivity, layoutId, widgetId, "visibility", Integer.toString(widget.getVisibility()));
		}
		else
		{
			insertAttribute(layoutActivity, layoutId, widgetId, "visibility", Integer.toString(widget.getVisibility()));
		}

		if (attributeExists(layoutActivity, layoutId, widgetId, "enabled"))
		{
			updateAttribute(layoutActivity, layoutId, widgetId, "enabled", Boolean.toString(widget.isEnabled()));
		}
		else
		{
			insertAttribute(layoutActivity, layoutId, widgetId, "enabled", Boolean.toString(widget.isEnabled()));
		}

		if (widget instanceof GnDropDown)
		{
			try
			{
				List<DropdownData> dropdownData = ((GnDropDown) widget).getDropdownData();

				if (attributeExists(layoutActivity, layoutId, widgetId, "dropdownData"))
				{
					updateAttribute(layoutActivity, layoutId, widgetId, "dropdownData", ObrolioLauncherApplication.mapper.writeValueAsString(dropdownData));
				}
				else
				{
					insertAttribute(layoutActivity, layoutId, widgetId, "dropdownData", ObrolioLauncherApplication.mapper.writeValueAsString(dropdownData));
				}
			}
			catch (Exception exc)
			{
				// Only printed, without destroyInstance. The visibility and enabled rows written
				// above stay, and the radio group check below still runs.
				exc.printStackTrace();
			}
		}
		else if (widget instanceof GnAutoCompleteTextView)
		{
			try
			{
				List<DropdownData> dropdownData = ((GnAutoCompleteTextView) widget).getDropdownData();

				if (attributeExists(layoutActivity, layoutId, widgetId, "autoCompleteTextViewDropdownData"))
				{
					updateAttribute(layoutActivity, layoutId, widgetId, "autoCompleteTextViewDropdownData", ObrolioLauncherApplication.mapper.writeValueAsString(dropdownData));
				}
				else
				{
					insertAttribute(layoutActivity, layoutId, widgetId, "autoCompleteTextViewDropdownData", ObrolioLauncherApplication.mapper.writeValueAsString(dropdownData));
				}
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}

		if (widget instanceof GnRadioGroup)
		{
			try
			{
				final GnRadioGroup group = (GnRadioGroup) widget;

				// ix counts every child, not only radio buttons, so it matches getChildAt on
				// restore. For example, with a label at child 0 and the second button checked, "2"
				// is stored.
				for (int ix = 0; ix < (group).getChildCount(); ix++)
				{
					if (group.getChildAt(ix) instanceof GnRadioButton)
					{
						GnRadioButton btn = (GnRadioButton) group.getChildAt(ix);

						// Only the first checked button is saved. With none checked, no
						// selectedIndex row is written or changed, so an earlier saved index
						// stays.
						if (btn.isChecked())
						{
							if (attributeExists(layoutActivity, layoutId, widgetId, "selectedIndex"))
							{
								updateAttribute(layoutActivity, layoutId, widgetId, "selectedIndex", Integer.toString(ix));
							}
							else
							{
								insertAttribute(layoutActivity, layoutId, widgetId, "selectedIndex", Integer.toString(ix));
							}

							break;
						}
					}
				}
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}
		}
	}

	public static void restoreWidgetAttributes(LayoutActivity layoutActivity, View widget, String layoutId, String widgetId)
	{
		try
		{
			// Every row for this widget is applied in table order, whatever the widget's current
			// type.
			Cursor cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM WidgetAttributes WHERE appId=? AND userId=? AND layoutId=? AND widgetId=?", new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(layoutActivity.getCurrentUser().getUserId()), String.valueOf(layoutId), String.valueOf(widgetId) });

			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					cursor.moveToFirst();
					
					do
					{
						// Rows with an unknown attribute name change nothing but are still logged.
						if (cursor.getString(cursor.getColumnIndex("attribute")).equals("visibility"))
						{
							// The value column is text, and getInt relies on SQLite converting the
							// stored digits back to an integer.
							widget.setVisibility(cursor.getInt(cursor.getColumnIndex("value")));
						}
						else if (cursor.getString(cursor.getColumnIndex("attribute")).equals("enabled"))
						{
							widget.setEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("value"))));
						}
						else if (cursor.getString(cursor.getColumnIndex("attribute")).equals("dropdownData"))
						{
							// The type factory builds ArrayList<DropdownData>, so each JSON
							// element is read as a DropdownData.
							List<DropdownData> dropdownData = ObrolioLauncherApplication.mapper.readValue(cursor.getString(cursor.getColumnIndex("value")), ObrolioLauncherApplication.mapper.getTypeFactory().constructParametricType(ArrayList.class, DropdownData.class));

							((GnDropDown) widget).setDropdownData(dropdownData);
						}
						else if (cursor.getString(cursor.getColumnIndex("attribute")).equals("autoCompleteTextViewDropdownData"))
						{
							List<DropdownData> dropdownData = ObrolioLauncherApplication.mapper.readValue(cursor.getString(cursor.getColumnIndex("value")), ObrolioLauncherApplication.mapper.getTypeFactory().constructParametricType(ArrayList.class, DropdownData.class));

							((GnAutoCompleteTextView) widget).setDropdownData(dropdownData);
						}
						else if (cursor.getString(cursor.getColumnIndex("attribute")).equals("selectedIndex"))
						{
							Integer selectedIndex = cursor.getInt(cursor.getColumnIndex("value"));

							if (selectedIndex != null)
							{
								// If the view is not a GnRadioGroup, this cast throws
								// ClassCastException. The outer catch then destroys the database
								// instance, and the remaining rows are not applied.
								GnRadioGroup group = (GnRadioGroup) widget;

								group.isEventTrigger = true;

								// The stored index is a child position. An out-of-range index
								// yields a null child, and setChecked then throws into the outer
								// catch.
								GnRadioButton button = (GnRadioButton) group.getChildAt(selectedIndex);

								button.setChecked(true);
							}
						}
						
						Logger2.logGroup(LogGroup.SERVICE, TAG, "Widget attribute restored: " 
								+ ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() + ", " 
								+ layoutActivity.getCurrentUser().getUserId() + ", " 
								+ layoutId + ", " 
								+ widgetId + ", " 
								+ cursor.getString(cursor.getColumnIndex("attribute")) + ", " 
								+ cursor.getString(cursor.getColumnIndex("value")));
					}
					while (cursor.moveToNext());
				}

				// Closed whether or not rows were found.
				cursor.close();
			}
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}
	}

	/**
	 * True only when a row exists for all five key values. False on no match or on any exception,
	 * which leads the caller to insert.
	 */
	private static boolean attributeExists(LayoutActivity layoutActivity, String layoutId, String widgetId, String attribute)
	{
		try
		{
			Cursor cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM WidgetAttributes WHERE appId=? AND userId=? AND layoutId=? AND widgetId=? AND attribute=?", new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(layoutActivity.getCurrentUser().getUserId()), String.valueOf(layoutId), String.valueOf(widgetId), String.valueOf(attribute) });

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
	 * Deletes every WidgetAttributes row of the user across all apps and layouts, and returns
	 * false on every path.
	 */
	public static boolean clearWidgetAttributes(LayoutActivity layoutActivity)
	{
		try
		{
			ObrolioDatabase.getInstance().getDatabase().delete("WidgetAttributes", "userId=?", new String[] { String.valueOf(layoutActivity.getCurrentUser().getUserId()) });
		}
		catch (Exception exc)
		{
			exc.printStackTrace();

			ObrolioDatabase.destroyInstance();
		}

		return false;
	}
}
