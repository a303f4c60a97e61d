/*
 * Persists the values and attributes of widgets on the current layouts into the Widgets table and
 * puts them back later. Rows are keyed by the current app id, the current user id, the layout id
 * and the widget id. The layout and widget ids come from the android:id entry in a view's tag with
 * the "@+id/" prefix removed. Saving and restoring walk the view tree recursively in the same way.
 * Data-bearing widgets get their value stored or restored alongside their attributes, lifecycle
 * widgets and plain view groups only have attributes handled by WidgetAttributeStorage, and groups
 * are descended into. Database failures drop the ObrolioDatabase singleton so the next access
 * reopens it.
 */
package com.obrolio.storage.database2;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.interfaces.DtDataType;
import com.obrolio.layout.ViewCache;
import com.obrolio.logging.Logger2;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnRadioGroup;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;

public class WidgetState {
    private static final String logTag = "com.obrolio.storage.database2.WidgetState";

    /**
     * Inserts a new row and returns its row id as given by SQLiteDatabase.insert, or -1 if
     * anything throws. The current app and user are read afresh on each call.
     */
    private static long insertWidget(LayoutActivity context, String layoutId, String widgetId, DtDataType data) {
        try {
            ContentValues values = new ContentValues();
            values.put("appId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
            values.put("userId", context.getCurrentUser().getUserId());
            values.put("layoutId", layoutId);
            values.put("widgetId", widgetId);
            // Null data is stored as SQL NULL; otherwise the column holds the widget data's JSON
            // form.
            values.put("value", data == null ? null : data.dtToJsonString());

            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag,
                    "Widget saved: " + ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() +
                            ", " + context.getCurrentUser().getUserId() + ", " + layoutId +
                            ", " + widgetId + ", " + (data == null ? null : data.dtToJsonString()));

            return ObrolioDatabase.getInstance().getDatabase().insert("Widgets", null, values);
        } catch (Exception e) {
            e.printStackTrace();

            // Dropping the singleton makes the next ObrolioDatabase.getInstance call open a new
            // helper instead of reusing the one that just failed.
            ObrolioDatabase.destroyInstance();
        }
        return -1;
    }



    /**
     * Rewrites the row with the same four keys and returns the number of rows changed, or -1 on an
     * exception. The key columns are written back with the values they are matched on, so only
     * value actually changes.
     */
    private static long updateWidget(LayoutActivity context, String layoutId, String widgetId, DtDataType data) {
        try {
            ContentValues values = new ContentValues();
            values.put("appId", ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
            values.put("userId", context.getCurrentUser().getUserId());
            values.put("layoutId", layoutId);
            values.put("widgetId", widgetId);
            values.put("value", data == null ? null : data.dtToJsonString());

            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag,
                    "Widget updated: " + ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() +
                            ", " + context.getCurrentUser().getUserId() + ", " + layoutId +
                            ", " + widgetId + ", " + (data == null ? null : data.dtToJsonString()));

            // Numeric ids go through String.valueOf because selection arguments are strings.
            return ObrolioDatabase.getInstance().getDatabase().update("Widgets", values, "appId=? AND userId=? AND layoutId=? AND widgetId=?",
                    new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(context.getCurrentUser().getUserId()), layoutId, widgetId });
        } catch (Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return -1;
    }

    /**
     * Saves two layouts: the one on top of pagerStack, looked up through rootIds, and the
     * one whose host id is last in rootIds. Host ids of zero or below are skipped.
     */
    public static void saveCurrentLayout(LayoutActivity context) {
        // An empty stack skips this first layout; peek leaves pagerStack unchanged.
        if (context.pagerStack.size() > 0) {
            Integer hostId = context.pagerStack.peek();
            if (hostId.intValue() > 0) {
                // The stack entry is used as an index into rootIds to get the cached view id.
                ViewGroup layout = (ViewGroup) ViewCache.getView(context.rootIds.get(hostId));
                // For a tag id "@+id/orderForm" the layout id becomes "orderForm".
                String layoutId = StringUtils2.getMapValue("android:id", layout.getTag()).replace("@+id/", "");
                try {
                    saveWidgets(context, layout, layoutId);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }
        if(context.rootIds.size() > 0) {
            // Here the last rootIds entry is passed to ViewCache directly. When the top of
            // pagerStack equals the last index of rootIds, both blocks reach the same layout. Its
            // widgets are then saved twice, and the second pass updates the rows the first one
            // inserted.
            Integer hostId = context.rootIds.get(context.rootIds.size() - 1);
            if(hostId.intValue() > 0) {
                ViewGroup layout = (ViewGroup) ViewCache.getView(hostId);
                String layoutId = StringUtils2.getMapValue("android:id", layout.getTag()).replace("@+id/", "");
                try {
                    saveWidgets(context, layout, layoutId);
                } catch(JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Each child is matched against three cases in order and only the first match applies, so a
     * data widget that is also a ViewGroup is not descended into. Every nested widget is keyed
     * with the layoutId of the root layout passed in, whatever group it sits in.
     */
    private static void saveWidgets(LayoutActivity context, ViewGroup view, String layoutId) throws JsonProcessingException {
        for(int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            String idStr;
            if(child instanceof GnWidgetDataChanges) {
                GnWidgetDataChanges gnWidgetWithData = (GnWidgetDataChanges)child;

                idStr = StringUtils2.getMapValue("android:id", child.getTag());
                if(idStr != null) {
                    String widgetId = idStr.replace("@+id/", "");
                    WidgetAttributeStorage.saveWidgetAttributes(context, child, layoutId, widgetId);

                    if(!(gnWidgetWithData instanceof GnRadioGroup) && gnWidgetWithData.getData() != null) { //radio groups are not saved
                        // An update or insert is chosen by a separate hasWidget lookup on the same
                        // key. A widget with null data writes nothing, so any earlier row for it
                        // stays as it was.
                        if(hasWidget(context, layoutId, widgetId)) {
                            // The value is cast to DtDataType for serialization; a value of
                            // another type throws ClassCastException, which saveCurrentLayout does
                            // not catch.
                            updateWidget(context, layoutId, widgetId, (DtDataType) gnWidgetWithData.getData().getValue());
                        }
                        else {
                            insertWidget(context, layoutId, widgetId, (DtDataType) gnWidgetWithData.getData().getValue());
                        }
                    }
                }
            }
            else if(child instanceof GnWidgetLifeCycle) {
                // Lifecycle widgets have no stored value; only their attributes are saved.
                GnWidgetLifeCycle gnWidgetLifeCycle = (GnWidgetLifeCycle)child;

                idStr = StringUtils2.getMapValue("android:id", child.getTag());
                if(idStr != null) {
                    String widgetId = idStr.replace("@+id/", "");
                    WidgetAttributeStorage.saveWidgetAttributes(context, child, layoutId, widgetId);
                }
            }
            else if(child instanceof ViewGroup) {
                // A plain group's own attributes are saved before its children are visited.
                idStr = StringUtils2.getMapValue("android:id", child.getTag());
                if(idStr != null) {
                    String widgetId = idStr.replace("@+id/", "");
                    WidgetAttributeStorage.saveWidgetAttributes(context, child, layoutId, widgetId);
                }
                saveWidgets(context, (ViewGroup)child, layoutId);
            }
        }
    }

    /**
     * hostId is an index into rootIds, not a view id.
     */
    public static void restoreLayout(LayoutActivity context, int hostId) {
        // Only this one layout is restored, and values are read back under the same keys that
        // saving used.
        ViewGroup layout = (ViewGroup) ViewCache.getView(context.rootIds.get(hostId));
        String layoutId = StringUtils2.getMapValue("android:id", layout.getTag()).replace("@+id/", "");
        try {
            restoreWidgets(context, layout, layoutId);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors saveWidgets case by case, so each widget is restored from the row and attributes
     * that saving wrote for it. Attributes are restored before the value.
     */
    private static void restoreWidgets(LayoutActivity context, ViewGroup view, String layoutId) throws JsonProcessingException {
        for(int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            String idStr;
            if(child instanceof GnWidgetDataChanges) {
                final GnWidgetDataChanges gnWidgetWithData = (GnWidgetDataChanges)child;
                idStr = StringUtils2.getMapValue("android:id", child.getTag());
                if(idStr != null) {
                    String widgetId = idStr.replace("@+id/", "");
                    WidgetAttributeStorage.restoreWidgetAttributes(context, child, layoutId, widgetId);

                    //get data from database and restore widget data
                    Cursor c = null;
                    // If the query throws, the singleton is dropped and c stays null, so this
                    // widget keeps its current value and the walk continues.
                    try {
                        c = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM Widgets WHERE appId=? AND userId=? AND layoutId=? AND widgetId=?",
                                new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(context.getCurrentUser().getUserId()), layoutId, widgetId });
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                        ObrolioDatabase.destroyInstance();
                    }
                    if (c != null) {
                        if (c.getCount() > 0) {
                            // Only the first matching row is read.
                            c.moveToFirst();
                            String json = c.getString(c.getColumnIndex("value"));

                            final GnValue v;
                            // The type to decode with comes from the widget's current data. List
                            // and table widgets without data fall back to ROWS, and any other
                            // widget without data receives null.
                            if (gnWidgetWithData.getData() != null) {
                                v = BackupManager.deserializeValue(gnWidgetWithData.getData().getDatatype(), json);
                            }
                            else if (gnWidgetWithData instanceof GnListView || gnWidgetWithData instanceof GnTableView) {
                                v = BackupManager.deserializeValue(DataType.ROWS, json);
                            }
                            else {
                                v = null;
                            }

                            // Drop-downs and auto-complete fields get the value as their selected
                            // item instead of through setData.
                            if (gnWidgetWithData instanceof GnDropDown) {
                                ((GnDropDown) gnWidgetWithData).setSelectedItem(v);
                            } else if (gnWidgetWithData instanceof GnAutoCompleteTextView) {
                                ((GnAutoCompleteTextView) gnWidgetWithData).setSelectedItem(v);
                            } else if (gnWidgetWithData instanceof GnEditText && !((GnEditText)gnWidgetWithData).isFocusable()) {
                                //non-focusable edit text: set the value after a short delay on the main thread
                                Handler handler = new Handler(Looper.getMainLooper());
                                // postDelayed runs the assignment on the main thread 50 ms later
                                // instead of during this walk; v is final so the anonymous
                                // Runnable can capture it.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gnWidgetWithData.setData(v);
                                    }
                                }, 50);
                            } else {
                                gnWidgetWithData.setData(v);
                            }

                            Logger2.logGroup(Logger2.LogGroup.SERVICE, logTag,
                                    "Widget restored: " + ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() +
                                            ", " + context.getCurrentUser().getUserId() + ", " + layoutId +
                                            ", " + widgetId + ", " + json);
                        }
                        // Closed whether or not a row was found.
                        c.close();
                    }
                }
            }
            else if(child instanceof GnWidgetLifeCycle) {
                GnWidgetLifeCycle gnWidgetLifeCycle = (GnWidgetLifeCycle)child;

                idStr = StringUtils2.getMapValue("android:id", child.getTag());
                if(idStr != null) {
                    String widgetId = idStr.replace("@+id/", "");
                    WidgetAttributeStorage.restoreWidgetAttributes(context, child, layoutId, widgetId);
                }
            }
            else if(child instanceof ViewGroup) {
                idStr = StringUtils2.getMapValue("android:id", child.getTag());
                if(idStr != null) {
                    String widgetId = idStr.replace("@+id/", "");
                    WidgetAttributeStorage.restoreWidgetAttributes(context, child, layoutId, widgetId);
                }
                restoreWidgets(context, (ViewGroup)child, layoutId);
            }
        }
    }

    /**
     * Returns true when at least one row matches the four keys, and false when none does or the
     * query throws; formId is matched against the layoutId column. The cursor is closed on both
     * outcomes of the count check.
     */
    private static boolean hasWidget(LayoutActivity context, String formId, String widgetId) {
        try {
            Cursor c = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM Widgets WHERE appId=? AND userId=? AND layoutId=? AND widgetId=?",
                    new String[] { String.valueOf(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()), String.valueOf(context.getCurrentUser().getUserId()), formId, widgetId });
            if (c != null) {
                if (c.getCount() > 0) {
                    c.close();
                    return true;
                }
                c.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }
        return false;
    }

    /**
     * Deletes the current user's rows for every app and layout, since only userId is matched. It
     * returns false in every case.
     */
    public static boolean clearWidgets(LayoutActivity context) {
        try {
            // delete all saved widgets of the user
            ObrolioDatabase.getInstance().getDatabase().delete("Widgets", "userId=?", new String[] { String.valueOf(context.getCurrentUser().getUserId()) });
        }
        catch(Exception e) {
            e.printStackTrace();
            ObrolioDatabase.destroyInstance();
        }

        return false;
    }
}
