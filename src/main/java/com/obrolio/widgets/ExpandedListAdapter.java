/*
 * Shows a list of records as stacked child views: each ROWS record or AUDIO media address is
 * inflated from a row layout string and appended to this vertical layout. Layout attributes feed
 * invokeObrolioMethod and setupWidget, which set row definitions, the key column, sorting and
 * filters; onSetTagComplete fixes the data type. setData then copies, sorts and either filters or
 * builds rows, while updateData matches new records to existing views by key column. Row removal
 * runs tag-defined actions around resumeRowDeletion, and getData turns the stored data, or for
 * keyed table views the values read back from the row widgets, into a GnValue.
 */
package com.obrolio.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourceManager;
import com.obrolio.entities.DataType;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageOptions;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.GnListViewFilter;
import com.obrolio.widgets.internal.GnLwSort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The context passed in must be an Activity, because the constructor casts it to build the XML
 * inflater used for every row.
 */
public class ExpandedListAdapter extends LinearLayout implements Filterable, GnCollectionWidgetDataChanges, GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges{


    /**
     * Tag key whose value setupWidget stores in xmlFilters; when it is set, setData filters
     * instead of building rows directly.
     */
    private static String ATTRIB_DATA_FILTERS = "gn:data_filters";

    public static final String TAG =  ExpandedListAdapter.class.getName();
    public static final String ATTRIB_ROW_XML_DEFINITION = "gn:rowXmlDefinition", ATTRIB_ROW_XML_DEFINITION_ODD = "gn:rowXmlDefinitionOdd" , ATTRIB_ROW_XML_DEFINITION_EVEN = "gn:rowXmlDefinitionEven" ;
    public static final String ATTRIB_COLUMN_SORTING = "gn:sortColumn";
    public static final String ATTRIB_COLUMN_SORT_ORDER = "gn:sortOrder";
    public static final String ATTRIB_KEY_COLUMN = "gn:keyColumn";

    public static final String ATTRIB_MEDIA_ON_DELETE_ROW = "gn:act_setOnDeleteRowClick",
            ATTRIB_MEDIA_AFTER_DELETE_ROW = "gn:act_setAfterRowDeleted";



    protected String rowXmlDefinition , rowXmlDefinitionOdd, rowXmlDefinitionEven;
    /**
     * For ROWS this holds the widget's own list of copied row maps, which sorting and filtering
     * reorder in place.
     */
    protected GnValue data;
    protected DataType dataType;
    private String xmlFilters;
    /**
     * The sort order starts at REGULAR, so a configured sort column works without a sort order
     * attribute.
     */
    private String xmlSortingColumn, xmlSortOrder = GnLwSort.SortOrder.REGULAR.getValue();

    private String keyColumn = null;

    private ActionResolver globalEventHandler = null;

    /**
     * Cached row layout text, loaded once and reused unless odd or even definitions exist, since
     * those make the layout alternate per row.
     */
    String rowXml = null;
    /**
     * Unfiltered snapshot of the rows, taken by the first getFilter call and reset to null by
     * setData.
     */
    DtRows originaltableRows;


    private XmlLayoutInflater parser;


    public ExpandedListAdapter(Context context) {
        super(context);

        setOrientation(LinearLayout.VERTICAL);

        parser = new XmlLayoutInflater<>((android.app.Activity) context, null);
    }

    @Override
    public Filter getFilter() {
        // Restoring the snapshot before each filter pass means every filter starts from the full
        // row set, not from the result of the previous filter.
        if (data.getValue() == null) return null;

        if (originaltableRows == null) {
            // Keep a copy of the unfiltered rows
            originaltableRows = new DtRows();
            for (Map<String, GnValue> row : ((DtRows) data.getValue()).getRows()) {
                originaltableRows.getRows().add(row);
            }
        } else {
            // Restore the unfiltered rows before filtering again
            if ((DtRows) data.getValue() != null) {
                ((DtRows) data.getValue()).getRows().clear();
            }
            for (Map<String, GnValue> row : originaltableRows.getRows()) {
                ((DtRows) data.getValue()).getRows().add(row);
            }
        }

        return new GnListViewFilter(StorageManager.getInstance().getCurrentContext(), this, this, (DtRows) data.getValue(), 0);
    }



    /**
     * Saved enabled state of each child, written by disableWidget and read by enableWidget.
     */
    HashMap<View,Boolean> hmOriginalChildrenState = new HashMap<>();

    @Override
    public void onSetTagComplete(Object tag) {
        dataType =   DataType.getDatatypeOfWidget(StorageManager.getInstance().getCurrentContext(), this, null);

    }

    @Override
    public void enableWidget() {
        ViewUtils2.restoreEnabled(this,hmOriginalChildrenState);
    }

    @Override
    public void disableWidget() {
        // Clearing first keeps entries for views removed since the last disable from being
        // restored.
        hmOriginalChildrenState.clear();
        ViewUtils2.saveAndDisable(this,hmOriginalChildrenState);
    }
    @Override
    public void removeWidget() {

    }

    /**
     * Listeners are told about each row view right after inflation, before it is filled with data
     * or added to this layout.
     */
    public interface GnTableViewEvents {
        void onRowCreated(int index, View rowView, Object data);
    }

    private List<GnTableViewEvents> gnTableViewRecievers = new ArrayList<>();

    /**
     * Null and already registered receivers (by equals) are ignored, so a receiver is called once
     * per row.
     */
    public void addGnTableViewEventsListener(GnTableViewEvents receiver) {
        if (receiver != null) {
            if (!gnTableViewRecievers.contains(receiver)) {
                gnTableViewRecievers.add(receiver);
            }
        }
    }

    public void removeGnTableViewEventsListener(GnTableViewEvents receiver) {
        if (receiver != null) {
            if (gnTableViewRecievers.contains(receiver)) {
                Iterator<GnTableViewEvents> iterator = gnTableViewRecievers.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(receiver)) {
                        iterator.remove();
                    }
                }

            }
        }
    }

    public void clearGnTableViewEventsListeners() {
        gnTableViewRecievers.clear();
    }

    public void dispatchGnTableViewEventsListeners(int index, View rowView, Object data) {
        // Iterating over a copy lets a receiver add or remove listeners during the callback
        // without a ConcurrentModificationException.
        List<GnTableViewEvents> listeners = new ArrayList<>(gnTableViewRecievers);
        for (GnTableViewEvents receiver : listeners) {
            receiver.onRowCreated(index,rowView, data);
        }
    }


    /**
     * The position counts up from 0 so createRow can alternate odd and even layouts; data types
     * other than ROWS and AUDIO build no rows.
     */
    public void createRows(GnValue data) {
        int pos = 0;
        switch (data.getDatatype()) {
            case ROWS:
                DtRows rows = (DtRows) data.getValue();
                for (Map row: rows.getRows()) {
                    createRow(pos, row);
                    pos++;
                }
                break;
            case AUDIO:
                DtMedia mediaAddresses = (DtMedia) data.getValue();
                for(MediaAddress address : mediaAddresses.getMediaAddress()) {
                    createRow(pos, address);
                    pos++;
                }
                break;
        }

    }

    /**
     * Maps the key column value, as a string, to its row view; only rows with a key value are
     * stored, and updateData depends on it.
     */
    HashMap<String, ViewGroup> rowReferences;

    private void createRow(int rowIndex, Object rowData) {



        if (rowReferences == null) {
            rowReferences = new HashMap<String, ViewGroup>();
            rowReferences = new HashMap<String, ViewGroup>();
        }


        // An index of -1 means append, and takes the number of keyed rows stored so far.
        if (rowIndex==-1) {rowIndex = rowReferences.size();}

        String xmlDefinition = rowXmlDefinition;

        // Even indexes use the even definition and odd ones the odd definition when set, otherwise
        // rowXmlDefinition; for example index 3 with only an even definition set uses
        // rowXmlDefinition.
        if (rowIndex % 2 == 0) {
            if (rowXmlDefinitionEven != null) {
                xmlDefinition = rowXmlDefinitionEven;
            }
        } else {
            if (rowXmlDefinitionOdd != null) {
                xmlDefinition = rowXmlDefinitionOdd;
            }
        }


        long time2 = System.currentTimeMillis();
        if (rowXml == null || rowXmlDefinitionEven != null || rowXmlDefinitionOdd != null) {
            rowXml = ResourceManager.getInstance().loadLayout(xmlDefinition);
            ViewUtils2.applyStyleResources(rowXml);
        }

        Logger2.logGroup(LogGroup.SPEED, TAG,"createRow parsing END: " + (System.currentTimeMillis() - time2));

        View rootView = parser.inflateHierarchy(xmlDefinition, rowXml);


        dispatchGnTableViewEventsListeners(rowIndex,rootView, rowData);

        if (rootView != null) {

            // Only ROWS rows are filled and keyed; an AUDIO row is just inflated and added, its
            // MediaAddress reaching only the row listeners.
            if (dataType == DataType.ROWS) {

                // With ROWS data the row layout's root must be a ViewGroup, since the cast is
                // unchecked.
                ViewGroup vg = (ViewGroup)rootView;


                // Actions are wired only on a root view that carries a tag, and
                // setGlobalEventHandlerReference must have run before.
                if (vg.getTag() != null) {
                    globalEventHandler.setupViewTree(vg);
                }

                 fillRowDataRecursive(vg, (HashMap<String, GnValue>) rowData, new HashMap<String, GnWidgetDataChanges>());



                // The key is stored as text, or as String.valueOf of the number; updateData
                // converts new keys the same way so the strings match.
                if (((HashMap<String, GnValue>) rowData).get(keyColumn) != null) {
                    String keyVal = null;
                    if (((HashMap<String, GnValue>) rowData).get(keyColumn).getDatatype() == DataType.NUMBER) {
                        keyVal = String.valueOf(((HashMap<String, GnValue>) rowData).get(keyColumn).getValue(DtNumber.class).getNumber());
                    } else if (((HashMap<String, GnValue>) rowData).get(keyColumn).getDatatype() == DataType.TEXT) {
                        keyVal = ((HashMap<String, GnValue>) rowData).get(keyColumn).getValue(DtText.class).getText();

                    }
                    rowReferences.put(keyVal, vg);
                }

                
                 if (vg.getTag() != null) {
                     // Launch gn:event_onRowCreated
                     globalEventHandler.runTaggedActions((View) vg, "gn:event_onRowCreated", null);
                }

            }

            // The inflated root must carry layout params, because its width and height are copied
            // into this layout's params.
            addView(rootView, new LayoutParams(rootView.getLayoutParams().width, rootView.getLayoutParams().height));

        }
    }

    /**
     * Click listener that reports a row index to a RemoveRowClickListener.
     */
    public class RemoveRowClick  implements OnClickListener {

        long lastClickTime = 0;

        RemoveRowClickListener doubleClickListener = null;

        int index = 0;

        RemoveRowClick(RemoveRowClickListener doubleClickListener, int rowIndex ) {
            this.index = rowIndex;
            this.doubleClickListener = doubleClickListener;

        }

        @Override
        public void onClick(View v) {

            // Clicks less than 1000 ms after the last accepted one are dropped; clicks at 5000 and
            // 5600 ms of elapsed time pass only the first.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();


            doubleClickListener.onRemoveRowClick(index);

        }
    }

    public interface RemoveRowClickListener {
        void onRemoveRowClick(int index);
    }

    /**
     * Kept in a field because resumeRowDeletion is public and can run after the pending actions,
     * not only from removeRow.
     */
    int lastRowIndexForDelete;

    public void removeRow(int index) {

        // The on-delete action from the widget tag runs first; the deletion itself only goes ahead
        // here when no pending actions remain.
        if (StringUtils2.hasMapKey(ATTRIB_MEDIA_ON_DELETE_ROW, getTag())) {
            WidgetDataNode widgetDataNode = new WidgetDataNode(ATTRIB_MEDIA_ON_DELETE_ROW,  StringUtils2.getMapValue(ATTRIB_MEDIA_ON_DELETE_ROW,getTag()));
            globalEventHandler.runAction(widgetDataNode, this);

        }


        lastRowIndexForDelete = index;




        if (globalEventHandler.hasPendingActions()) {
            globalEventHandler.runPendingActions();
        } else {

            resumeRowDeletion();
        }




    }

    /**
     * Removes the view at the saved index and, for AUDIO, the media address at the same index;
     * ROWS data in the model is left as is.
     */
    public void resumeRowDeletion() {



         // A failed view removal is only logged, so the model step and the after-delete action
         // still run.
         try{
            removeViewAt(lastRowIndexForDelete);
        } catch(Exception e) {
             Logger2.logGroup(LogGroup.EXCEPTION,TAG,"No index to delete.");

        }


        if (data == null) return;

        switch(data.getDatatype()) {


            case AUDIO:

                DtMedia mediaAddresses = (DtMedia) data.getValue();
                try{
                    mediaAddresses.getMediaAddress().remove(lastRowIndexForDelete);
                } catch(Exception e) {
                    Logger2.logGroup(LogGroup.EXCEPTION,TAG,"Too many clicks skipping removal of wrong index.");

                }

                // An emptied media list sets the value to null, so getData then returns an AUDIO
                // value with no content.
                if (mediaAddresses.getMediaAddress().size() == 0) {
                    data.setValue(null);
                }

                break;
        }



        if (StringUtils2.hasMapKey(ATTRIB_MEDIA_AFTER_DELETE_ROW, getTag())) {
            final WidgetDataNode widgetDataNode = new WidgetDataNode(ATTRIB_MEDIA_AFTER_DELETE_ROW,  StringUtils2.getMapValue(ATTRIB_MEDIA_AFTER_DELETE_ROW,getTag()));

            // The after-delete action is posted to the main thread with a 100 ms delay instead of
            // running at once.
            new Handler(Looper.getMainLooper()).postDelayed(() -> globalEventHandler.runAction(widgetDataNode, this), 100);
        }
    }

    @Override
    public boolean setData(GnValue data) {


        // Views, stored data and the filter snapshot are reset before the null check, so null
        // input leaves an empty widget and returns false.
        removeAllViews();
        this.data = null;
        originaltableRows = null;

        if (data == null || data.getValue() == null) return false;

        // Each ROWS row is copied into a new map in a new list, so sorting and filtering never
        // reorder the caller's list or change its maps; the GnValue entries are shared.
        if (data.getDatatype() == DataType.ROWS) {
            final DtRows result = new DtRows();
            if (data.getValue(DtRows.class) != null) {
                List<Map<String, GnValue>> rows = new ArrayList<>();
                for (Map<String, GnValue> row : data.getValue(DtRows.class).getRows()) {
                    HashMap<String, GnValue> clonedRow = new HashMap<>(row);
                    rows.add(clonedRow);
                }
                result.addRows(rows);
            } else {
                result.addRows(new ArrayList<>());
            }

            GnValue newGnValue = new GnValue();
            newGnValue.setDatatype(data.getDatatype());
            newGnValue.setValue(result);

            this.data = newGnValue;
        } else {
            this.data = data;
        }

        // sortInternal sorts this.data's rows in place and wraps the same DtRows in a new ROWS
        // value.
        if (xmlSortingColumn != null) {
            this.data = sortInternal(xmlSortOrder, xmlSortingColumn);
        }

        if (xmlFilters != null) {
            getFilter().filter(xmlFilters);
        } else {

            long time2 = System.currentTimeMillis();
            createRows(this.data);
            Logger2.logGroup(LogGroup.SPEED, TAG,"setData createRow END: " + (System.currentTimeMillis() - time2));
        }


        return true;
    }

    /**
     * Makes a shallow copy of each row with HashMap.clone, which needs every row to be a HashMap;
     * a null table gives an empty DtRows.
     */
    private DtRows cloneDtRows(GnValue data) {
        return cloneDtRows((DtRows) data.getValue());
    }

    private DtRows cloneDtRows(DtRows value) {
        final DtRows result = new DtRows();
        if (value == null) return result;
        for (Map<String, GnValue> row : value.getRows()) {
            HashMap<String, GnValue> clonedRow = (HashMap<String, GnValue>) ((HashMap<String, GnValue>) row).clone();
            result.addRow(clonedRow);
        }
        return result;
    }

    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    public void updateData(GnValue data) {
        if (data == null || data.getValue() == null) return;

        // The new data must be ROWS; it is read through getValue(DtRows.class) before
        // the instanceof check below.
        if (data.getValue(DtRows.class).getRows() == null) return;
        if (!(data.getValue() instanceof  DtRows)) return;

        // With no keyed rows stored yet, every new row is built from index 0; otherwise existing
        // rows are refreshed and unknown keys appended.
        if (rowReferences != null) {

            for (HashMap.Entry<String, ViewGroup> entry : rowReferences.entrySet()) {

                // Existing rows are matched to fresh data by the key column's text or number
                // string; a row without a key value is skipped.
                for (Map<String, GnValue> row : data.getValue(DtRows.class).getRows()) {

                    boolean foundRow = false;

                    // Find correct updated row
                    GnValue rowValue = row.get(keyColumn);
                    if (rowValue == null) continue;
                    if (rowValue.getDatatype() == DataType.TEXT) {
                        foundRow = rowValue.getValue(DtText.class).getText().equals(entry.getKey());
                    } else if (rowValue.getDatatype() == DataType.NUMBER) {
                        foundRow = String.valueOf(rowValue.getValue(DtNumber.class).getNumber()).equals(entry.getKey());
                    }

                    if (foundRow) {

                        // A row is refilled and its gn:event_onRowUpdated actions run only when at
                        // least one displayed field differs from the new data.
                        if (isRowChanged(entry.getValue(), (HashMap<String, GnValue>) row, null)) {
                            fillRowDataRecursive(entry.getValue(), (HashMap<String, GnValue>) row, null);

                            if (entry.getValue().getTag() != null) {
                                // Launch gn:event_onRowUpdated
                                globalEventHandler.runTaggedActions((View) entry.getValue(), "gn:event_onRowUpdated", null);
                            }


                        }

                        break;
                    }
                }
            }

            // Find new rows and display them
            for (Map<String, GnValue> row : data.getValue(DtRows.class).getRows()) {

                if (row.get(keyColumn) == null) continue;

                boolean found = false;

                for (HashMap.Entry<String, ViewGroup> entry : rowReferences.entrySet()) {

                    final GnValue rowValue = row.get(keyColumn);

                    if (rowValue.getDatatype() == DataType.TEXT) {
                        found = (rowValue.getValue(DtText.class).getText().equals(entry.getKey()));
                    } else if (rowValue.getDatatype() == DataType.NUMBER) {
                        found = String.valueOf(rowValue.getValue(DtNumber.class).getNumber()).equals(entry.getKey());
                    }

                    if (found) {
                        break;
                    }
                }

                if (!found) {
                    createRow(-1, row);
                }
            }


        } else {
            int pos = 0;
            for (Map<String, GnValue> row : data.getValue(DtRows.class).getRows()) {
                createRow(pos, row);
                pos++;
            }
        }
    }

    /**
     * Each data widget gets the value of the column named by the part of its android:id after the
     * first slash, so "@+id/title" reads column "title"; the id must contain a slash.
     */
    private HashMap<String, GnWidgetDataChanges> fillRowDataRecursive(ViewGroup vg, HashMap<String, GnValue> row, HashMap<String, GnWidgetDataChanges> aggregatorFieldsValues) {

        for (int i=0; i<vg.getChildCount(); i++) {

            View view = vg.getChildAt(i);

            if (view instanceof GnWidgetDataChanges) {

                GnWidgetDataChanges widget = (GnWidgetDataChanges)view;

                String widgetId = StringUtils2.getMapValue("android:id",  ((View)widget).getTag());
                if (widgetId == null) continue;

                String[] widgetIdParts = widgetId.split("/");

                String nameOfField = widgetIdParts[1];

                // Field rowId maps to the _id column
                if (nameOfField.equals("rowId")) nameOfField = "_id";

                widget.setData(row.get(nameOfField));

            } else if (view instanceof ViewGroup) {
                fillRowDataRecursive( (ViewGroup) view, row, aggregatorFieldsValues);
            }

        }
        return  aggregatorFieldsValues;

    }

    /**
     * Serializes through the application's shared Jackson mapper and compares the hash codes of
     * the JSON strings; a JsonProcessingException leaves the result false.
     */
    private boolean isGnValueChanged(GnValue gnValue, GnValue gnValue1) {
        boolean iret = false;
        try {
            if (ObrolioLauncherApplication.mapper.writeValueAsString(gnValue).hashCode() == ObrolioLauncherApplication.mapper.writeValueAsString(gnValue).hashCode()) {
                iret = true;
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return iret;
    }

    /**
     * Compares each widget's data and the row value as strings with showRows set; the first
     * difference returns true, and an exception while comparing a field counts that field as
     * unchanged.
     */
    private boolean isRowChanged(ViewGroup vg, HashMap<String, GnValue> row, HashMap<String, GnWidgetDataChanges> aggregatorFieldsValues) {

        for (int i=0; i<vg.getChildCount(); i++) {

            View view = vg.getChildAt(i);

            if (view instanceof GnWidgetDataChanges) {

                GnWidgetDataChanges widget = (GnWidgetDataChanges)view;

                String widgetId = StringUtils2.getMapValue("android:id",  ((View)widget).getTag());
                if (widgetId == null) continue;

                String[] widgetIdParts = widgetId.split("/");
                String nameOfField = widgetIdParts[1];

                // Field rowId maps to the _id column
                if (nameOfField.equals("rowId")) nameOfField = "_id";



                GnValue rowValue = row.get(nameOfField);

                try {
                    Map<String, String> optDisplay = new HashMap<>();

                    optDisplay.put("showRows", "true");

                    String widgetData = widget.getData().valueToString(new StorageOptions(optDisplay));
                    // A missing column counts as a change, because a non-null widget string never
                    // equals null.
                    String rowData = rowValue == null? null :  rowValue.valueToString(new StorageOptions(optDisplay));

                    if (!widgetData.equals(rowData)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (view instanceof ViewGroup) {
                if (isRowChanged((ViewGroup)view, row, aggregatorFieldsValues)) return true;
            }

        }
        return  false;

    }


    @Override
    public boolean invokeObrolioMethod(String namespace, View metadataOwner, String methodName, String methodValue, XmlLayoutInflater parser) {




        switch(methodName) {
            // The sort column and order are read from the widget tag instead of methodValue.
            case ATTRIB_COLUMN_SORTING:
                xmlSortingColumn = StringUtils2.getMapValue(ATTRIB_COLUMN_SORTING,getTag());
                return true;
            case ATTRIB_COLUMN_SORT_ORDER:
                xmlSortOrder = StringUtils2.getMapValue(ATTRIB_COLUMN_SORT_ORDER,getTag());
                return true;

            case ATTRIB_ROW_XML_DEFINITION:
                // Converted through SpannableStringBuilder so the stored definition is a plain
                // String.
                rowXmlDefinition = new SpannableStringBuilder(methodValue).toString();
                return true;
            case ATTRIB_ROW_XML_DEFINITION_ODD:
                rowXmlDefinitionOdd = new SpannableStringBuilder(methodValue).toString();
                return true;
            case ATTRIB_ROW_XML_DEFINITION_EVEN:
                rowXmlDefinitionEven = new SpannableStringBuilder(methodValue).toString();
                return true;


            case ATTRIB_KEY_COLUMN:
                keyColumn = methodValue;
                return true;


        }
        // Any other method name is reported as not handled.
        return false;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void setupWidget() {
        // Filters come from the tag and are used on the next setData.
        xmlFilters = StringUtils2.getMapValue(ATTRIB_DATA_FILTERS, getTag());
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public void backLoad() {

    }

    @Override
    public void onAllMethodsInvoked(View mView) {


    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver mGlobalEventHandlerReference) {

        globalEventHandler = mGlobalEventHandlerReference;

    }

    public ActionResolver getGlobalEventHandler() {
        return globalEventHandler;
    }

    /**
     * Without a data type set by onSetTagComplete, only a log entry is written and null is
     * returned.
     */
    @Override
    public GnValue getData() {
        GnValue result = null;

        if (dataType == null) {
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + StringUtils2.getMapValue("android:id", getTag()) +")");
            return null;
        }

        result = new GnValue();

        result.setDatatype(dataType);
        switch(dataType) {
            case AUDIO:
                if (data != null)  {
                    // AUDIO data goes through ValueConverter; a null stored value leaves only the
                    // data type set.
                    result.setValue(ValueConverter.convert(DataType.AUDIO, data).getValue());
                }
                break;
            case ROWS:
                // A GnTableView with a key column returns data rebuilt from its row widgets;
                // otherwise the stored value itself is returned, not a copy.
                if (this instanceof GnTableView) {
                    if (keyColumn != null) {
                        result = prepareGnTableViewData();
                    } else result = (data != null ? data : result);
                } else result = (data != null ? data : result);
                break;
        }



        return result;
    }

    public GnValue sortInternal(String sortOrder, String sortingColumn) {


        if (data == null) return null;

        DtRows tableRowsData = (DtRows) data.getValue();
        GnLwSort sort = new GnLwSort();

        boolean isSorted = false;

        // The type of the column in the first row that has it decides between number and text
        // sorting; with no such row, or no rows, text sorting is used.
        if (tableRowsData != null) {
            if (tableRowsData.getRows().size() > 0) {
                // The first row containing the column decides the sort type
                for (Map<String, GnValue> row : tableRowsData.getRows()) {

                    if (row.containsKey(sortingColumn)) {

                        isSorted = true;

                        if (row.get(sortingColumn).getDatatype() == DataType.NUMBER) {
                            sort.sortRowsByNumber(tableRowsData, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortingColumn);
                        } else {
                            // TODO (exceptional!) RIGHT NOW THIS SORTS BY TEXT even if column is not text
                            sort.sortRowsByTextColumn(tableRowsData, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortingColumn);
                        }
                        break;
                    }
                }
            }
        }

        if (!isSorted) {
            sort.sortRowsByTextColumn(tableRowsData, GnLwSort.SortOrder.getEnumByValue(sortOrder), sortingColumn);
        }

        GnValue result = new GnValue();
        result.setDatatype(DataType.ROWS);
        result.setValue(tableRowsData);

        return result;
    }



    /**
     * setData copies the sorted rows and sorts again when a sort column is configured, so that
     * column's order wins.
     */
    public void sortData(String sortOrder, String field) {
        setData(sortInternal(sortOrder, field));
    }

    /**
     * Reads every row view's widgets into a map and merges it into each stored row with the same
     * key string; for example a collected row with key 7 overwrites the fields of stored row 7.
     */
    private GnValue prepareGnTableViewData() {
        if (data == null) {
            DtRows tableRowsData = new DtRows();
            data = new GnValue();
            data.setDatatype(DataType.ROWS);
            data.setValue(tableRowsData);
        }

        DtRows tableRowsData = data.getValue(DtRows.class);

        for (int i = 0; i < getChildCount(); i++) {
            HashMap<String, GnValue> rowData = new HashMap<>();
            collectRowData((ViewGroup) getChildAt(i), rowData);


            // When the table starts empty only the first collected row is added; later rows go to
            // the merge branch and only update rows with a matching key.
            if (tableRowsData.getRows().size() == 0) {
                tableRowsData.addRow(rowData);
            } else {
                for (Map<String, GnValue> row : tableRowsData.getRows()) {
                    if (row.get(keyColumn) != null && rowData.get(keyColumn) != null) {
                        if (row.get(keyColumn).valueToString().equals(rowData.get(keyColumn).valueToString())) {
                            for (String key : rowData.keySet()) {
                                row.put(key, rowData.get(key));
                            }
                        }
                    }
                }
            }
        }
        return data;
    }

    private void collectRowData(ViewGroup vg, HashMap<String, GnValue> rowData) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            if (vg.getChildAt(i) instanceof GnWidgetDataChanges) {
                String name = StringUtils2.getMapValue("android:id", vg.getChildAt(i).getTag());
                if (name != null) {
                    // The column name is the id with "@+id/" removed, so "@+id/title" gives
                    // "title".
                    rowData.put(name.replace("@+id/", ""), ((GnWidgetDataChanges) vg.getChildAt(i)).getData());
                }
            } else if (vg.getChildAt(i) instanceof ViewGroup) {
                collectRowData((ViewGroup) vg.getChildAt(i), rowData);
            }
        }
    }

}
