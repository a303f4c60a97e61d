/*
 * Shows a spinner whose items come from local resource arrays, variables, enum column settings,
 * frequency values, iBeacon rows or database rows, and converts between the chosen item and a
 * typed GnValue. Layout attributes reach the widget through invokeObrolioMethod, which stores them
 * in fields, while many other settings are read on each call from the map held as the view's tag.
 * setData builds a list of DropdownData, sorts it and may put a zero item first, and
 * setDropdownData formats numbers and installs a DropDownAdapter over that list. setSelectedItem
 * maps a GnValue back to a position and getData reads the selection back into a GnValue. The inner
 * adapter reads textColor, textSize and zeroItemResourceId from the widget, so validation and
 * language changes show after the adapter is told to redraw.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.couchbase.lite.util.Log;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.actions.WidgetListeners;
import com.obrolio.actions.WidgetListeners.ItemSelectedListener;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtFrequency;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.BackupManager;
import com.obrolio.utils.DialogHelper;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.StringUtils2;
import com.obrolio.validation.ViewValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnLanguageChange;
import com.obrolio.widgets.configuration.GnSelectionWidget;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetEvents;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.configuration.IDropDownAdapter;
import com.obrolio.widgets.internal.GnLwSort;
import com.obrolio.widgets.internal.ViewUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view's tag is used as a map of gn: and android: attribute values; most methods look values
 * up in it through StringUtils2 each time rather than caching them, and onLanguageChange casts it
 * to HashMap.
 */
public class GnDropDown extends AppCompatSpinner implements GnLanguageChange, GnSelectionWidget, GnWidgetDataChanges, GnWidgetEvents, GnWidgetLifeCycle, GnWidgetUIChanges, GnWidgetValidation {

    /**
     * Log tag used for every Logger2 call in this class.
     */
    private static String TAG = GnDropDown.class.getName();

    /**
     * Source type names compared with the gn:s_sourceType entry in the tag; setData only checks
     * SOURCE_TYPE_DB and treats every other present value as a local source.
     */
    public static String SOURCE_TYPE_LOCAL = "local";
    public static String SOURCE_TYPE_DB = "database";
    public static String SOURCE_TYPE_VAR = "variable";
    /**
     * Keys of storageConfigurationMap; getData compares the source type with DATABASE, which holds
     * the same text as SOURCE_TYPE_DB.
     */
    private static String DATABASE = "database";
    private static String RESOURCES = "resources";
    /**
     * Numeric source type codes that storageConfigurationMap maps the two names to.
     */
    public static Integer SOURCE_VAL_DB = 1;
    public static Integer SOURCE_VAL_RES = 0;
    /**
     * Tag key whose value, if present, is the resource id of the message shown when the list has
     * no real items.
     */
    private static final String ATT_DIALOG_NO_DATA = "gn:dialogNoData";

    /**
     * Set only by sets_sourceType through storageConfigurationMap; it keeps its default 0 when the
     * name is not a key of that map.
     */
    protected int sourceType;
    /**
     * The list last passed to setDropdownData, zero item included when one was added; getData
     * treats a null or empty list as "only the placeholder is shown" and returns no value.
     */
    protected List<DropdownData> data;
    /**
     * Resource id resolved through ResourceManager for the zero item text, and also shown by the
     * adapter for items whose value is an empty string.
     */
    public String zeroItemResourceId = "@string/$dropDownZeroItem"; //default value
    String selectedItemResourceId = null;
    /**
     * Set by performClick and cleared by performClosedEvent; onWindowFocusChanged uses it to tell
     * that the focus regained belongs to the closing of this spinner's list.
     */
    private boolean mSpinnerOpened = false;
    /**
     * Column names from gn:displayColumns split on commas; in the database branch of setData the
     * values of these columns are joined with displayColumnsSeparator to form each item's text.
     */
    private String[] displayColumns = null;
    private String displayColumnsSeparator = " ";
    /**
     * When true, setData, both setSelectedItem variants and clearDropdownData close an open list
     * through hideDataPopup before changing anything.
     */
    public boolean isPopupHidingEnabled = true;
    /**
     * When true, position 0 is a placeholder item with key "null"; getData then returns an empty
     * typed value for position 0, and a touch with no more than one item shows the no-data dialog
     * instead of opening the list.
     */
    private boolean isZeroItemEnabled = true;
    /**
     * Resource id set by gn:noData; setupSpinnerHint uses it for the placeholder text instead of
     * the default no-data resource.
     */
    private String spinnerNoDataResourceId = null; //no data resource id on spinner
    /**
     * When true, setDecimalFormat also formats numeric values of POINTER items with decimalFormat.
     */
    private boolean isPointerDataTypeNumeric = false;
    List<ValidationDefinition> validationDefinitions = null;
    protected Context context;
    private String resData;
    private String promptValue;
    /**
     * Default REGULAR means ascending; UNSORTED makes setData skip sorting entirely.
     */
    private GnLwSort.SortOrder sortOrder = GnLwSort.SortOrder.REGULAR;
    private String sortColumn;
    /**
     * Only stored and returned through its getter in this class.
     */
    private boolean isSingleItemMode = false;
    /**
     * Only stored and returned through its getter in this class.
     */
    private boolean isZeroItemEventEnabled;
    /**
     * Pattern given to NumberUtils2.formatNumber; with the default "0.00" a value "3" becomes
     * "3.00" before it is localized.
     */
    private String decimalFormat = "0.00";
    private String dataFilter;
    /**
     * Filled by storageConfiguration during init, so sets_sourceType can rely on it being
     * non-null.
     */
    Map<String, Integer> storageConfigurationMap;
    /**
     * Replaced by setDropdownData when real data arrives and by setupSpinnerHint when there is
     * none; setSelectedItem searches the items of this adapter, not the data field.
     */
    ArrayAdapter<DropdownData> spinnerAdapter;
    private boolean validErrorSet = false;
    private boolean wasWidthChanged = false;
    /**
     * Set to true each time new data is installed and back to false on a finger lift over the
     * widget; it is exposed through isDisableItemSelectEventState.
     */
    boolean disableItemSelectEventState;
    /**
     * Set true by setDropdownData once a non-empty list is installed; it is only reset through
     * setDataLoad.
     */
    protected boolean isDataLoad = false;
    /**
     * Set by setGlobalEventHandlerReference; onWindowFocusChanged calls runAction on it, so it
     * must be set before the list is closed with a close or item-select action configured.
     */
    private ActionResolver glEvHandler;
    /**
     * Frequencies left out of the FREQUENCY list in setData; created on the first
     * gn:hideFrequencies entry, and null means every frequency is shown.
     */
    private ArrayList<DtFrequency.Frequencies> hiddenFrequencies;

    //------- TextColor  --------

    protected int originalColor = 0;
    /**
     * Color the adapter applies to rows; validationError switches it between errorColor and
     * originalColor, and 0 means the adapter leaves the layout's color alone.
     */
    protected int textColor = 0; //current color
    /**
     * Color used for row text while validationError(true) is in effect; gn:textValidateErrorColor
     * overrides the default red.
     */
    protected int errorColor = Color.RED;
    /**
     * Text size for collapsed rows; 0 means the size from the layout is kept.
     */
    protected float textSize = 0;

    int orientation;
    private boolean olderThenApi16 = false;

    /**
     * Paddings captured by savePaddings during construction and put back by restorePaddings once
     * the tag map has been applied.
     */
    private int paddingLeft = 0;
    private int paddingTop = 0;
    private int paddingRight = 0;
    private int paddingBottom = 0;

    /**
     * Constructor whose parameters carry Jackson property names so the widget can be built from
     * JSON; the orientation is only stored and returned by getOrientation.
     */
    public GnDropDown(@JsonProperty("context") Context context, @JsonProperty("orientation") int orientation) {
        super(context);
        this.context = context;
        this.orientation = orientation;
        init();
    }

    /**
     * Constructor used when inflating from XML; orientation keeps its default 0 here.
     */
    public GnDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    /**
     * Runs from both constructors after the superclass is set up, so the saved paddings are those
     * present right after construction.
     */
    private void init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            olderThenApi16 = true;
        }
        // Must run before any gn:s_sourceType attribute is handled, because sets_sourceType looks
        // the name up in this map.
        storageConfiguration();
        savePaddings();
    }

    /**
     * Single-item-mode is a dropdown mode allowing only one chosen item to be stored in GNValue object.
     */
    public void setSingleItemMode(boolean isSingleItemMode) {
        this.isSingleItemMode = isSingleItemMode;
    }

    public boolean isSingleItemMode() {
        return isSingleItemMode;
    }

    public boolean isZeroItemEventEnabled() {
        return isZeroItemEventEnabled;
    }

    public void setZeroItemEventEnabled(boolean zeroItemEventEnabled) {
        this.isZeroItemEventEnabled = zeroItemEventEnabled;
    }

    /**
     * If the data type of spinner items is set to NUMBER data type and the values
     * are numeric it is important to maintain formatting of the original number representation in the spinner.
     */
    public void sets_DecimalFormat(SpannableStringBuilder decimalFormat) {
        // A null argument leaves the previous pattern, "0.00" unless changed, in place.
        if (decimalFormat != null) this.decimalFormat = decimalFormat.toString();
    }

    /**
     * Additional filters to modify (extends) filter for accessing specific set of records to be displayed in dropdown.
     */
    public void sets_dataFilters(SpannableStringBuilder dataFilter) {
        if (dataFilter != null) this.dataFilter = dataFilter.toString();
    }

    /**
     * Column name by which will be dropdown values in dropdown datalist sorted.
     */
    public void sets_sortColumn(SpannableStringBuilder sortColumn) {
        if (sortColumn != null) this.sortColumn = sortColumn.toString();
    }

    public String getSortColumn() {
        return sortColumn;
    }

    /**
     * Sort order (numerical or alphabetically) for displayed items in dropdowns.
     * <br/>ORDER options:
     * <br/><br/>regular: default setting - values are sorted ascending
     * <br/>reverse: values are sorted descending
     * <br/>unsorted: values are not sorted - order is taken from source file
     */
    public void sets_sortOrder(SpannableStringBuilder sortOrder) {
        if (sortOrder != null) {
            // The text is turned into an enum value by GnLwSort.SortOrder.getEnumByValue; a null
            // argument keeps the current order.
            this.sortOrder = GnLwSort.SortOrder.getEnumByValue(sortOrder.toString());
        }
    }

    public GnLwSort.SortOrder getSortOrder() {
        return sortOrder;
    }

    public String getDataFilters() {
        return this.dataFilter;
    }

    /**
     * Both fields are set so that validationError(false) returns to this color after an error
     * color was shown.
     */
    public void setTextColor(int color) {
        textColor = color;
        originalColor = color;
    }

    /**
     * Used by the adapter's getView only when it is not 0.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    /**
     * Helper method for binding data into GnDropdown
     */
    public void setDropdownData(List<DropdownData> data) {
        // Height is restored first because the empty state forces WRAP_CONTENT; a null or empty
        // list only replaces the data field and keeps the current adapter and height handling
        // unchanged.
        restoreHeightToAttibuteValue();
        this.data = data;
        if (this.data != null && this.data.size() > 0) {
            //format number if has gn:dataType defined as number
            setDecimalFormat();
            // Set before setAdapter so that the selection following the adapter change can be told
            // apart from a user choice; the touch listener in setupWidget clears it again on
            // finger lift.
            setDisableItemSelectEventState(true);
            spinnerAdapter = new DropDownAdapter(context, R.layout.spinner_item, data);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            setAdapter(spinnerAdapter);
            isDataLoad = true;
            // Automatic selection happens only when no item-select action is configured and the
            // validation attribute names RequiredValidator, so a list with a single real item is
            // chosen for the user.
            if (!StringUtils2.hasMapKey("gn:act_setItemSelect", getTag()) && StringUtils2.hasMapKey("gn:act_validate", getTag()) && StringUtils2.getMapValue("gn:act_validate", getTag()).contains("RequiredValidator")) {
                autoSelectFirstItemIfSetSizeOne(data);
            }

        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Rewrites item values in place according to gn:dataType; a missing or unknown type leaves the
     * list untouched.
     */
    protected void setDecimalFormat() {
        DataType dt = null;
        if (StringUtils2.getMapValue("gn:dataType", getTag()) != null) {
            dt = DataType.getDataTypeByValue(StringUtils2.getMapValue("gn:dataType", this.getTag()));
        }

        // Without a known data type there is no formatting rule to apply.
        if (dt == null) return;

        for (DropdownData dd : data) {
            if (dd.getValue() != null) {
                // NUMBER items that parse as numbers are formatted and localized; POINTER falls
                // through to the check below; any other type skips the item through continue.
                switch (dt) {
                    case NUMBER:
                        if (NumberUtils2.isNumeric(dd.getValue().toString()))
                            dd.setValue(StorageManager.getInstance().localizeNumber(NumberUtils2.formatNumber(decimalFormat, dd.getValue().toString())));
                        break;
                    case POINTER:
                        break;
                    default:
                        continue;
                }
                // Reached for both NUMBER and POINTER items; the value is formatted with
                // decimalFormat and then localized by StorageManager.
                if (isPointerDataTypeNumeric && NumberUtils2.isNumeric(dd.getValue().toString()))
                    dd.setValue(StorageManager.getInstance().localizeNumber(NumberUtils2.formatNumber(decimalFormat, dd.getValue().toString())));
            }
        }
    }

    /**
     * Empties the list and returns the widget to its placeholder state: popup closed, position 0,
     * adapter cleared, placeholder and wrap-content height.
     */
    public void clearDropdownData() {
        if (isPopupHidingEnabled)
            hideDataPopup();
        // The listener's stored position is reset to 0 along with the selection so both agree
        // after the clear.
        ItemSelectedListener isl = (ItemSelectedListener) this.getOnItemSelectedListener();
        if (isl != null) {
            isl.setSelectedPosition(0);
        }
        // The false argument selects without animation.
        setSelection(0, false);
        if (spinnerAdapter != null && spinnerAdapter.getCount() > 0) {
            spinnerAdapter.clear();
            spinnerAdapter.notifyDataSetChanged();
        }
        // Installs the placeholder only if the data field is null or empty at this point.
        setupSpinnerHint();
        setEmptyDropdownHeight();
    }

    public List<DropdownData> getDropdownData() {
        return data;
    }

    /**
     * Names missing from storageConfigurationMap, such as "variable", leave sourceType unchanged.
     */
    public void sets_sourceType(SpannableStringBuilder st) {
        String source = st.toString();
        if (storageConfigurationMap.containsKey(source)) {
            sourceType = storageConfigurationMap.get(source);
        }
    }

    public int getSourceType() {
        return sourceType;
    }

    public void sets_data(SpannableStringBuilder res_data) {
        resData = res_data.toString();
    }

    public void sets_title(SpannableStringBuilder title) {
        if (title != null) promptValue = title.toString();
    }

    public void sets_ZeroItemText(String zeroItemResourceId) {
        this.zeroItemResourceId = zeroItemResourceId;
    }

    public void sets_SelectedItemText(String selectedItemResourceId) {
        this.selectedItemResourceId = selectedItemResourceId;
    }

    /**
     * Rebuilds the map on each call, mapping "resources" to 0 and "database" to 1, and returns it.
     */
    public Map storageConfiguration() {
        storageConfigurationMap = new HashMap<String, Integer>();
        storageConfigurationMap.put(RESOURCES, SOURCE_VAL_RES);
        storageConfigurationMap.put(DATABASE, SOURCE_VAL_DB);
        return storageConfigurationMap;
    }

    /**
     * Casts the spinner's selected item; it is null when nothing is selected.
     */
    public DropdownData getSelectedData() {
        return (DropdownData) getSelectedItem();
    }

    public String getZeroItemResourceId() {
        return zeroItemResourceId;
    }

    /**
     * Finds the adapter item matching a typed value and selects it, returning true only on a
     * match. Keys and values are compared case-insensitively, and during a backup restore each
     * selection is posted to the view's message queue instead of applied at once.
     */
    public boolean setSelectedItem(GnValue data) {
        if (isPopupHidingEnabled)
            hideDataPopup();
        // A null value or a value without content selects position 0 and reports no match.
        if (data == null || data.getValue() == null) {
            final int id = 0;
            if (BackupManager.restoreInProgress) {
                post(new Runnable() {
                    public void run() {
                        setSelection(id);
                    }
                });
            } else {
                setSelection(id);
            }
            return false;
        }

        // With no adapter installed there are no items to match against.
        if (spinnerAdapter == null) return false;

        switch (data.getDatatype()) {
            case TEXT:
                // An empty text value selects position 0, which is the zero item when one is
                // enabled.
                if (data.getValue(DtText.class).getText().equals("")) {
                    if (BackupManager.restoreInProgress) {
                        final int id = 0;
                        post(new Runnable() {
                            public void run() {
                                setSelection(id);
                            }
                        });
                    } else {
                        setSelection(0);
                    }
                } else {
                    // For text values the loop tries each item in adapter order; for the
                    // single-selection case the first match ends the search.
                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        DropdownData d = spinnerAdapter.getItem(i);

                        // The multi-selection subclass gets a comma-separated list: each part
                        // checks every item whose value or key equals it, e.g. "a,b" checks items
                        // with value or key "A" or "B", and the selection itself is not changed.
                        if (this instanceof GnDropDownSelection) {
                            String[] split = data.getValue(DtText.class).getText().split(",");
                            for (String value : split) {
                                if ((d.getValue() != null && d.getValue().toString().toUpperCase().equals(value.toUpperCase())) || (d.getKey() != null && d.getKey().toUpperCase().equals(value.toUpperCase()))) {
                                    d.setChecked(true);
                                }
                            }
                        } else {
                            // Matches when the item value or key equals the text ignoring case.
                            if ((d.getValue() != null && d.getValue().toString().toUpperCase().equals(data.getValue(DtText.class).getText().toUpperCase())) || (d.getKey() != null && d.getKey().toUpperCase().equals(data.getValue(DtText.class).getText().toUpperCase()))) {
                                if (BackupManager.restoreInProgress) {
                                    final int id = i;
                                    post(new Runnable() {
                                        public void run() {
                                            setSelection(id);
                                        }
                                    });
                                } else {
                                    setSelection(i);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            case ENUM:
                // An empty enum key selects position 0; otherwise items whose value text or key
                // equals the key ignoring case are matched.
                if (data.getValue(DtEnum.class).getCurrentKey().equals("")) {
                    if (BackupManager.restoreInProgress) {
                        final int id = 0;
                        post(new Runnable() {
                            public void run() {
                                setSelection(id);
                            }
                        });
                    } else {
                        setSelection(0);
                    }
                } else {
                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        DropdownData d = spinnerAdapter.getItem(i);
                        if ((d.getValue() != null && d.getValue().toString().equalsIgnoreCase(data.getValue(DtEnum.class).getCurrentKey())) || ((d.getKey() != null && d.getKey().toUpperCase().equalsIgnoreCase(data.getValue(DtEnum.class).getCurrentKey())))) {
                            if (BackupManager.restoreInProgress) {
                                final int id = i;
                                post(new Runnable() {
                                    public void run() {
                                        setSelection(id);
                                    }
                                });
                            } else {
                                setSelection(i);
                            }
                            return true;
                        }
                    }
                }
                break;
            case FREQUENCY:
                // The frequency's value string is compared with item values and keys, which for
                // frequency lists built by setData hold that same value string.
                String freqValue = data.getValue(DtFrequency.class).getFrequency().getValue();
                if (freqValue.equals("")) {
                    if (BackupManager.restoreInProgress) {
                        final int id = 0;
                        post(new Runnable() {
                            public void run() {
                                setSelection(id);
                            }
                        });
                    } else {
                        setSelection(0);
                    }
                } else {
                    for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                        DropdownData d = spinnerAdapter.getItem(i);
                        if ((d.getValue() != null && d.getValue().toString().equalsIgnoreCase(freqValue)) || ((d.getKey() != null && d.getKey().equalsIgnoreCase(freqValue)))) {
                            if (BackupManager.restoreInProgress) {
                                final int id = i;
                                post(new Runnable() {
                                    public void run() {
                                        setSelection(id);
                                    }
                                });
                            } else {
                                setSelection(i);
                            }
                            return true;
                        }
                    }
                }
                break;
            case NUMBER:
                // Numeric values are matched by double equality after turning commas into dots, so
                // a localized item "2,50" matches the number 2.5.
                for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                    DropdownData d = spinnerAdapter.getItem(i);
                    //change comma to dot
                    if (d.getValue() != null) {
                        String value = d.getValue().toString().replace(",", ".");
                        if (NumberUtils2.isNumeric(value)
                                && Double.valueOf(value) == data.getValue(DtNumber.class).getNumber()) {

                            if (BackupManager.restoreInProgress) {
                                final int id = i;
                                post(new Runnable() {
                                    public void run() {
                                        setSelection(id);
                                    }
                                });
                            } else {
                                setSelection(i);
                            }
                            return true;
                        }
                    }
                }
                break;
            case POINTER:
                // A pointer matches an item whose value equals its string value or whose key
                // equals its id, both ignoring case.
                for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                    DropdownData d = spinnerAdapter.getItem(i);

                    if ((d.getValue() != null && d.getValue().toString().equalsIgnoreCase(((DtPointer) data.getValue()).getValueAsString())) || ((d.getKey() != null && d.getKey().equalsIgnoreCase(((DtPointer) data.getValue()).getId())))) {
                        if (BackupManager.restoreInProgress) {
                            final int id = i;
                            post(new Runnable() {
                                public void run() {
                                    setSelection(id);
                                }
                            });
                        } else {
                            setSelection(i);
                        }
                        return true;
                    }
                }
                break;
        }
        // Other data types, and values that matched nothing, leave the selection as it was.
        return false;
    }

    /**
     * Selection is always posted to the message queue, so true means only that the request was
     * queued, not that the position is already selected.
     */
    public boolean setSelectedItem(final int index) {

        if (isPopupHidingEnabled)
            hideDataPopup();

        if (spinnerAdapter != null) {
            // The request is queued only while an adapter exists and the index does not exceed its
            // item count.
            if (index <= spinnerAdapter.getCount()) {
                post(new Runnable() {
                    public void run() {
                        setSelection(index);
                        Logger2.logGroup(LogGroup.OTHER, TAG, "selected dropdown item at index(" + index + ") (id: " + StringUtils2.getMapValue("android:id", GnDropDown.this.getTag()) + ")");
                    }
                });
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion.enableWidget(this);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion.disableWidget(this);
    }

    /**
     * Records that the list was opened so onWindowFocusChanged can raise the close actions later.
     */
    @Override
    public boolean performClick() {
        mSpinnerOpened = true;
        return super.performClick();
    }

    /**
     * Prepares the widget once its attributes are known: validation rules from the tag text,
     * position 0, prompt, empty height, touch handling, placeholder and default selected-item
     * text.
     */
    @Override
    public void setupWidget() {
        // The whole tag map is turned into text and parsed for validation definitions.
        setValidationDefinitions((ArrayList<ValidationDefinition>) ViewValidator.parseDefinitions(getTag().toString()));
        setSelection(0, true);

        //set title
        if (promptValue != null) {
            // The prompt is resolved from the stored title through ResourceManager.
            setPrompt(ResourceManager.getInstance().getStringForDefaultApp(promptValue));
        }
        // Requires layout params to be set on the view, since the height is written into them.
        setEmptyDropdownHeight();
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger lift item-select events are allowed again; when there is no adapter,
                // or only one item while the zero item is enabled, the no-data dialog is shown and
                // returning true keeps the spinner's own touch handling from running, so the list
                // does not open.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        setDisableItemSelectEventState(false);
                        if (getAdapter() == null) {
                            displayEmptyMessage();
                            return true;
                        } else if (getAdapter().getCount() <= 1 && isZeroItemEnabled) {
                            displayEmptyMessage();
                            return true;
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        break;
                }
                return false;
            }
        });
        setupSpinnerHint();
        setupSelectedItemText();
    }

    /**
     * Installs a one-item adapter holding the no-data text when the data field is null or empty;
     * the item has a null key and keeps its resource id so onLanguageChange can translate it
     * again.
     */
    public void setupSpinnerHint() {
        if (data == null || data.size() == 0) {
            List<DropdownData> data1 = new ArrayList<DropdownData>();
            if (spinnerNoDataResourceId == null) {
                DropdownData d = new DropdownData(null, ResourceManager.getInstance().getStringForDefaultApp("@string/$dropDownNoData"));
                d.setStringResourceId("@string/$dropDownNoData");
                data1.add(d);
            } else {
                DropdownData d = new DropdownData(null, ResourceManager.getInstance().getStringForDefaultApp(spinnerNoDataResourceId));
                d.setStringResourceId(spinnerNoDataResourceId);
                data1.add(d);
            }
            spinnerAdapter = new DropDownAdapter(context, R.layout.spinner_item, data1);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            setAdapter(spinnerAdapter);
        }
    }

    /**
     * Fills in the default selected-item resource id only when none was configured.
     */
    private void setupSelectedItemText() {
        if (selectedItemResourceId == null) {
            selectedItemResourceId = "@string/$selectedItem";
        }
    }

    /**
     * Clears the opened flag after the close actions have run.
     */
    public void performClosedEvent() {
        mSpinnerOpened = false;
    }

    public boolean hasBeenOpened() {
        return mSpinnerOpened;
    }

    public boolean isDataLoad() {
        return isDataLoad;
    }

    public void setDataLoad(boolean isLoad) {
        this.isDataLoad = isLoad;
    }

    /**
     * Used for the empty state; requires the view to have layout params.
     */
    public void setEmptyDropdownHeight() {
        getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        requestLayout();
    }

    /**
     * Restores the height given in the android:layout_height tag entry after the empty state
     * forced WRAP_CONTENT; a missing entry leaves the height unchanged.
     */
    public void restoreHeightToAttibuteValue() {

        String attValue = StringUtils2.getMapValue("android:layout_height", getTag());

        if (attValue == null) return;

        switch (attValue) {
            case "wrap_content":
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                break;

            case "match_parent":
            case "fill_parent":
                getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                break;

            default:
                Resources r = context.getResources();
                // Any other height value is read as dp and converted to pixels, so "48" and "48dp"
                // both give 48 dp.
                getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.valueOf(attValue.replace("dp", "")), r.getDisplayMetrics());
        }
    }

    /**
     * Shows the default no-data message unless gn:dialogNoData supplies a different resource id.
     */
    private void displayEmptyMessage() {
        if (!StringUtils2.hasMapKey(ATT_DIALOG_NO_DATA, getTag()))
            DialogHelper.showErrorDialog(
                    ResourceManager.getInstance().getStringForDefaultApp("@string/$dropDownDialogNoData"));
        else
            DialogHelper.showErrorDialog(
                    ResourceManager.getInstance().getStringForDefaultApp(StringUtils2.getMapValue(ATT_DIALOG_NO_DATA, getTag())));
    }

    /**
     * The item-select listener is bound to the gn:act_setItemSelect action and a validator built
     * on the same resolver; setEventEnabled, setEventDisabled and onWindowFocusChanged cast the
     * listener back to ItemSelectedListener.
     */
    @Override
    public void setGlobalEventHandlerReference(ActionResolver evh) {
        glEvHandler = evh;
        WidgetListeners wl = new WidgetListeners(evh);
        setOnItemSelectedListener(wl.new ItemSelectedListener("gn:act_setItemSelect", "", new ViewValidator(evh)));
    }

    /**
     * Reapplies the paddings saved at construction once the tag map has been applied.
     */
    @Override
    public void onSetTagComplete(Object map) {
        restorePaddings();
    }

    /**
     * Method is invoked on every gn: attribute that is defined in XML file.
     * Methods should offer the holder the setter for the attribute to assign it during parsing
     */
    public boolean invokeObrolioMethod(String viewClassName, View view, String key, String value, XmlLayoutInflater inf) {
        // Applies one gn: attribute and returns true when the key is handled here, false for keys
        // this widget does not know.
        switch (key) {
            case "gn:s_sourceType":
                sets_sourceType(new SpannableStringBuilder(value));
                break;
            // The flag is read from the tag map instead of from value; a missing entry gives
            // false.
            case "gn:isPointerDataTypeNumeric":
                isPointerDataTypeNumeric = StringUtils2.getMapValue("gn:isPointerDataTypeNumeric", getTag()) != null ? Boolean.parseBoolean(StringUtils2.getMapValue("gn:isPointerDataTypeNumeric", getTag())) : false;
                break;
            case "gn:s_SelectedItemText":
                sets_SelectedItemText(value);
                break;
            case "gn:isZeroItemEnabled":
                isZeroItemEnabled = Boolean.parseBoolean(value);
                break;
            // Each comma-separated name is resolved through getFrequencyByName as written, without
            // trimming, and added to the hidden list.
            case "gn:hideFrequencies":
                String[] split = new SpannableStringBuilder(value).toString().split(",");
                for (String s: split){
                    if (hiddenFrequencies == null){
                        hiddenFrequencies = new ArrayList<>();
                    }
                    hiddenFrequencies.add(DtFrequency.Frequencies.getFrequencyByName(s));
                }
                break;
            // Accepted without storing anything, because displayEmptyMessage reads this entry from
            // the tag when needed.
            case "gn:dialogNoData":
                break;
            case "gn:s_ZeroItemText":
                sets_ZeroItemText(value);
                break;
            // The title is first looked up as an app string; if that gives null the raw value is
            // used, and either one is parsed as HTML.
            case "gn:s_title":
                String title = ResourceManager.getInstance().loadString(new ObrolioApp(viewClassName), value);
                sets_title(title != null ? (SpannableStringBuilder) Html.fromHtml(title) : (SpannableStringBuilder) Html.fromHtml(value));
                break;
            case "gn:s_dataFilters":
                sets_dataFilters(new SpannableStringBuilder(value));
                break;
            case "gn:s_decimalFormat":
                sets_DecimalFormat(new SpannableStringBuilder(value));
                break;
            case "gn:noData":
                setNoDataValue(value);
                break;
            case "gn:s_sortColumn":
                sets_sortColumn(new SpannableStringBuilder(value));
                break;
            case "gn:s_sortOrder":
                sets_sortOrder(new SpannableStringBuilder(value));
                break;
            case "gn:displayColumns":
                displayColumns = new SpannableStringBuilder(value).toString().split(",");
                break;
            case "gn:closePopupAfterDataSetOrSelect":
                isPopupHidingEnabled = Boolean.parseBoolean(value);
                break;
            case "gn:displayColumnsSeparator":
                displayColumnsSeparator = new SpannableStringBuilder(value).toString();
                break;
            case "gn:singleItemMode":
                setSingleItemMode(Boolean.parseBoolean(value));
                break;
            case "gn:zeroItemEventEnabled":
                setZeroItemEventEnabled(Boolean.parseBoolean(value));
                break;
            // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException
            // for text it cannot parse.
            case "gn:textColor":
                setTextColor(Color.parseColor(value));
                break;
            case "gn:textValidateErrorColor":
                errorColor = Color.parseColor(value);
                break;
            // The inflater converts the text to a float, which is then stored as the row text
            // size.
            case "gn:textSize":
                setTextSize((Float) inf.convertAttribute(view, key, value, Float.TYPE));
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean isZeroItemEnabled() {
        return isZeroItemEnabled;
    }

    /**
     * Calls Spinner's own onDetachedFromWindow through reflection, which dismisses the list if it
     * is showing; any failure is printed and the widget stays as it was.
     */
    public void hideDataPopup() {
        try {


            // The method is looked up on Spinner and invoked on this view.
            Method detach = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            detach.setAccessible(true);
            detach.invoke(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When the window regains focus after the list was opened, the list has just closed, so the
     * close actions run here and the opened flag is cleared.
     */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Both conditions are needed: focus changes without a preceding open are ignored.
        if (hasBeenOpened() && focused) {

            // run event on dropdown close
            if (StringUtils2.hasMapKey("gn:event_afterDropdownClosed", getTag())) {
                String ac = StringUtils2.getMapValue("gn:event_afterDropdownClosed", getTag());
                WidgetDataNode wdn = new WidgetDataNode();
                wdn.setName("gn:event_afterDropdownClosed");
                wdn.setValue(ac);
                glEvHandler.runAction(wdn, this);
            }

            // generate gn:act_setItemSelect event with each dropdown close in case of multi selection dropdown
            if (StringUtils2.hasMapKey("gn:act_setItemSelect", getTag()) && this instanceof GnDropDownSelection) {
                // For the multi-selection subclass the item-select action runs on each close,
                // provided the listener is currently enabled.
                if (((ItemSelectedListener) getOnItemSelectedListener()).isEnabled()) {
                    String ac = StringUtils2.getMapValue("gn:act_setItemSelect", getTag());
                    WidgetDataNode wdn = new WidgetDataNode();
                    wdn.setName("gn:act_setItemSelect");
                    wdn.setValue(ac);
                    glEvHandler.runAction(wdn, this);
                }
            }
            // Cleared after both actions so the next focus change does not repeat them.
            performClosedEvent();
        }
    }

    /**
     * Helper method for data binding into drop down
     */
    public boolean setData(GnValue data      ) {

        // reset the listener's last selected position
        ItemSelectedListener isl = (ItemSelectedListener) this.getOnItemSelectedListener();
        // Builds the item list from the given value and the tag configuration and installs it,
        // returning false only when the value cannot be shown. Resetting the listener's stored
        // position first keeps it in line with the new list.
        if (isl != null) {
            isl.setSelectedPosition(0);
        }

        if (data == null) {
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
        } else {
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
        }

        if (isPopupHidingEnabled)
            hideDataPopup();


        // The list is filled by one of the branches below and handed to setDropdownData.
        List<DropdownData> dd = new ArrayList<DropdownData>();

        // if ds type is not database
        String dsType = StringUtils2.getMapValue("gn:s_sourceType", getTag());
        // A missing gn:s_sourceType takes the database branch below, as does the value "database".
        if (dsType != null && !dsType.equals(SOURCE_TYPE_DB)) {
            // The local list name decides where items come from: an array resource, a variable, or
            // a "Table,Column" pair for enums.
            String listName = StringUtils2.getMapValue("gn:data_source_key_local", getTag());
            //get type declaration of the dropdown if exists
            String dt = StringUtils2.getMapValue("gn:dataType", getTag());
            // Without a local list name and without the frequency type, the value itself must be a
            // DtRows holding iBeacon rows; any other value makes the method return false. A null
            // data here also returns false.
            if (listName == null && (dt == null || !dt.equals(DataType.FREQUENCY.getValue()))) {


                if (data == null || data.getValue() == null || !(data.getValue() instanceof DtRows))
                    return false;

                // Only rows that are DtIBeacon objects contribute; each gives an item with an
                // empty key and the beacon text as value.
                List<String> beaconListnode = new ArrayList<>();
                for (Object row : ((DtRows) data.getValue()).getRows()) {
                    if (row instanceof DtIBeacon) {
                        DtIBeacon beacon = (DtIBeacon) row;
                        beaconListnode.add(beacon.getIBeacon());
                    }
                }

                String[] eventNames = beaconListnode.toArray(new String[beaconListnode.size()]);
                // loop through List
                for (int k = 0; k < eventNames.length; k++) {
                    dd.add(new DropdownData("", eventNames[k]));
                }

                // The zero item carries the key "null" and its localized text, and is put at
                // position 0.
                if (isZeroItemEnabled) {
                    DropdownData dd2 = new DropdownData("null", ResourceManager.getInstance().getStringForDefaultApp(getZeroItemResourceId()));
                    dd2.setStringResourceId(getZeroItemResourceId());
                    dd.add(0, dd2);
                }
                setDropdownData(dd);

                return true;
            }
            // For enums the list name is "Table,Column"; the column's "valuesList" setting maps
            // each enum key to its value map.
            if (dt != null && dt.equals(DataType.ENUM.getValue())) {
                //get valuesList for enum column
                //listName = Tablename,Columnname
                String[] tableColumn = listName.split(",");
                // A missing table is logged and the method returns false without touching the
                // current list.
                Table tab = StorageManager.getInstance().getTable(tableColumn[0]);
                if (tab == null) {
                    //Log to logger and abort execution
                    Log.e(TAG, "Table " + tableColumn[0] + " does not exist!");
                    return false;
                }
                com.talrovik.ag.storage.api.entity.Column c = tab.getColumnByName(tableColumn[1]);

                // The cast relies on the column settings storing valuesList as a HashMap.
                HashMap<String, Object> valuesList = (HashMap<String, Object>) c.getSettings().get("valuesList");

                //create empty list for display all values from enumStandardList
                if (data == null) {
                    // With no value given, every key in valuesList becomes an item, in the map's
                    // iteration order before sorting.
                    for (String key : valuesList.keySet()) {
                        DtEnum d = new DtEnum();
                        d.setCurrentKey(key);
                        d.setEnumList((HashMap<String, String>) valuesList.get(key));
                        DropdownData dta = new DropdownData();
                        dta.setKey(key);
                        dta.setValue(d);
                        dd.add(dta);
                    }
                } else {
                    //create list with only inputed values.
                    List<GnValue> enumList = data.getValue(DtRowsColumn.class).getRowsColumn();

                    // With a value, only its ENUM entries become items, each with its value map
                    // taken from the column settings.
                    for (GnValue gnv : enumList) {
                        if (gnv.getDatatype() == DataType.ENUM) {
                            String key = gnv.getValue(DtEnum.class).getCurrentKey();
                            DtEnum d = new DtEnum();
                            d.setCurrentKey(key);
                            d.setEnumList((HashMap<String, String>) valuesList.get(key));
                            DropdownData dta = new DropdownData();
                            dta.setKey(key);
                            dta.setValue(d);
                            dd.add(dta);
                        }
                    }
                }


            } else if (dt != null && dt.equals(DataType.FREQUENCY.getValue())) {
                // Each frequency not in hiddenFrequencies becomes an item whose key is the
                // frequency value and whose text is resolved from its display resource id.
                for (DtFrequency.Frequencies freq : DtFrequency.Frequencies.values()) {
                    if (hiddenFrequencies == null || (hiddenFrequencies != null && !hiddenFrequencies.contains(freq))){
                        DropdownData d = new DropdownData(freq.getValue(), ResourceManager.getInstance().getStringForDefaultApp(freq.getDisplayValue()));
                        d.setStringResourceId(freq.getDisplayValue());
                        dd.add(d);
                    }
                }
            } else if (listName.startsWith(ResourcePaths.arrayPrefix)) {
                // Resource names and localized texts are loaded in parallel and paired by index,
                // so each item keeps its resource id for later translation; keys stay empty.
                String[] arrayNames = ResourceManager.getInstance().loadArray(listName);
                String[] arrayValues = ResourceManager.getInstance().loadStringArray(listName);
                for (int i = 0; i < arrayValues.length; i++) {
                    DropdownData dropdownData = new DropdownData("", arrayValues[i]);
                    dropdownData.setStringResourceId(arrayNames[i]);
                    dd.add(dropdownData);
                }
            } else if (listName.startsWith(ResourcePaths.variablePrefix)) {
                //variable holding a DtRowsColumn
                Variable var = StorageManager.getInstance().getVariables().get(listName.trim().replace(ResourcePaths.variablePrefix, ""));
                // Only variables of type ROWSCOLUMN give items; each non-null value becomes an
                // item with an empty key and its text form as value.
                if (var.getType() == DataType.ROWSCOLUMN) {
                    for (GnValue val : ((DtRowsColumn) var.getData().getValue()).getRowsColumn()) {
                        if (val.getValue() != null)
                            dd.add(new DropdownData("", val.getValue().toString()));

                    }

                }
            }

            //sort values
            if (getSortOrder() != GnLwSort.SortOrder.UNSORTED) {
                // NUMBER lists sort by numeric value and all others by text; the zero item is
                // added afterwards so it stays first.
                DataType dt2 = null;
                if (StringUtils2.getMapValue("gn:dataType", getTag()) != null) {
                    dt2 = DataType.getDataTypeByValue(StringUtils2.getMapValue("gn:dataType", getTag()));
                }
                if (dt2 != null && dt2 == DataType.NUMBER) {
                    sortLocalNumericData(dd, getSortOrder());
                } else {
                    sortLocalStringData(dd, getSortOrder());
                }
            }

            // Added at index 0 after sorting so the sort never moves it.
            if (isZeroItemEnabled) {
                DropdownData dd2 = new DropdownData("null", ResourceManager.getInstance().getStringForDefaultApp(getZeroItemResourceId()));
                dd2.setStringResourceId(getZeroItemResourceId());
                dd.add(0, dd2);
            }

            setDropdownData(dd);
            return true;



        } else {
            // A single display column becomes the sort column when none was configured.
            if (getSortColumn() == null && displayColumns != null && displayColumns.length == 1) {
                sortColumn = displayColumns[0];
            }

            //use the column id of the value or the first column of the first row as sort column
            if (data != null && getSortColumn() == null) {
                // A column id of "-" counts as absent, and then the first key of the first row is
                // used; the chosen column stays set for later calls.
                if (data.getColumn_Id() != null && !data.getColumn_Id().equals("-")) {
                    sets_sortColumn(new SpannableStringBuilder(data.getColumn_Id()));
                } else if (data.getValue() != null && ((DtRows) data.getValue()).getRows().size() > 0) {
                    Map.Entry<String, GnValue> entry = ((DtRows) data.getValue()).getRows().get(0).entrySet().iterator().next();
                    sets_sortColumn(new SpannableStringBuilder(entry.getKey()));
                }
            }
            // Rows are sorted in place inside the given DtRows before items are built from them.
            if (data != null && getSortColumn() != null && getSortOrder() != GnLwSort.SortOrder.UNSORTED) {
                GnLwSort gls = new GnLwSort();
                gls.sortRowsByColumn(data.getValue(DtRows.class), getSortOrder(), getSortColumn());
            }

            // Added to the still empty list, so it ends up at position 0.
            if (isZeroItemEnabled) {
                DropdownData dd2 = new DropdownData("null", ResourceManager.getInstance().getStringForDefaultApp(getZeroItemResourceId()));
                dd2.setStringResourceId(getZeroItemResourceId());
                dd.add(dd2);
            }

            // Without display columns each row gives one item from the value's column id, or from
            // the row's first entry when that id is null.
            if (data != null && data.getValue() != null) {
                for (Map<String, GnValue> row : ((DtRows) data.getValue()).getRows()) {
                    if (displayColumns == null) {
                        dd.add(getValueForDropdown(data.getColumn_Id(), row));
                    } else {
                        DropdownData dataForDropdown = null;
                        for (String columnName : displayColumns) {
                            DropdownData columnData = getValueForDropdown(columnName, row);
                            // A display column that is missing, has a null value or has an
                            // unsupported type shows an error dialog and stops with false, leaving
                            // the current list unchanged.
                            if (columnData == null) {
                                DialogHelper.showErrorDialogFull(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxWidgetDropdownNoColumnDb") + columnName, R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"), false, true);
                                return false;
                            }
                            if (dataForDropdown == null) {
                                dataForDropdown = columnData;
                            } else {
                                // Later columns are appended with the separator, e.g. values "red"
                                // and "large" with separator " " give "red large".
                                dataForDropdown.setValue(dataForDropdown.getValue() + displayColumnsSeparator + columnData.getValue());
                            }
                        }
                        dd.add(dataForDropdown);
                    }
                }
            }
            setDropdownData(dd);
            return true;
        }
    }

    /**
     * Turns one row entry into an item: the key is the containing row id and the value depends on
     * the data type. Returns null when the column is absent, the value is empty or the type is not
     * supported.
     */
    private DropdownData getValueForDropdown(String columnName, Map<String, GnValue> row) {
        DropdownData dd = new DropdownData();

        Map.Entry<String, GnValue> entry = null;
        // The named column is found by exact key equality; with no name the row's first entry is
        // taken.
        if (columnName != null) {
            for (Map.Entry<String, GnValue> entry2 : row.entrySet()) {
                if (entry2.getKey().equals(columnName)) {
                    entry = entry2;
                    break; //found it, no need to go further
                }
            }
        } else {
            // Assumes the row has at least one entry.
            entry = row.entrySet().iterator().next();
        }


        if (entry != null) {
            GnValue value = entry.getValue();
            // A null content returns null without any dialog.
            if (value.getValue() == null) {
                return null;
            }
            // Row id and table id are set first; the POINTER case below replaces the key.
            dd.setKey(value.getContainingRow_Id());
            dd.setTable(value.getTable_Id());
            switch (value.getDatatype()) {
                case NUMBER:
                    dd.setValue(value.getValue(DtNumber.class).getNumber());
                    break;
                // For pointers the key is the id of the pointed-to record and the value is the
                // pointed-to object value.
                case POINTER:
                    dd.setKey(value.getValue(DtPointer.class).getId());
                    dd.setValue(value.getValue(DtPointer.class).getObjectValue());
                    break;
                case TEXT:
                    dd.setValue(value.getValue(DtText.class).getText());
                    break;
                case ENUM:
                    dd.setValue(value.getValue(DtEnum.class));
                    break;
                case IBEACON:
                    dd.setValue(value.getValue(DtIBeacon.class).getIBeacon());
                    break;
                // Only the first address of an email value is shown; if the content is not a
                // DtEmail the item keeps no value.
                case EMAIL:
                    if (value.getValue() instanceof DtEmail) {
                        DtEmail emailValue = value.getValue(DtEmail.class);
                        dd.setValue(emailValue.getEmails().get(0).getEmail());
                    }
                    break;
                // Unsupported types show an error dialog naming the column before returning null.
                default:
                    DialogHelper.showErrorDialogFull(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxWidgetDropdownInvalidDisplayColumn") + entry.getKey(), R.drawable.indicator_input_error, ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxErrorTitle"), false, true);
                    return null;
            }
            return dd;
        }
        return null;
    }

    /**
     * Helper method for data getting from drop down into GnValue object
     */
    public GnValue getData() {
        // Reads the selected item into a GnValue whose type comes from gn:dataType and whose shape
        // depends on the source type.
        GnValue value = new GnValue();

        // get ds type
        String sourceType = StringUtils2.getMapValue("gn:s_sourceType", getTag());
        String typeDeclaration = StringUtils2.getMapValue("gn:dataType", getTag());

        // With the zero item selected the result carries only the declared data type and no
        // content.
        if (isZeroItemEnabled && getSelectedItemPosition() == 0) {
            // zero item selected, return an empty value of the declared type
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());

            value.setDatatype(DataType.getDataTypeByValue(typeDeclaration));
            return value;
        }

        // A missing type declaration is only logged; the source type then decides the result.
        if (typeDeclaration == null) {
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: " + StringUtils2.getMapValue("android:id", getTag()) + ")");
        }
        //ds = database
        if (sourceType != null && typeDeclaration != null && sourceType.equals(DATABASE) && typeDeclaration.equals(DataType.IBEACON.getValue())) {
            // Database iBeacon lists give a DtIBeacon built from the item text; with nothing
            // selected the content stays null and the final log and return handle it.
            value.setDatatype(DataType.IBEACON);
            DropdownData dd = getSelectedData();
            if (dd != null) {


                value.setValue(new DtIBeacon(dd.getValue().toString()));

                Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());

                return value;
            } else {
                value.setValue(null);
            }
        } else //ds = local/prechew or dropdownlist
            if (sourceType != null && !sourceType.equals(DATABASE)) {
                //if selected item has been declared with declared object type ENUM the set data type to ENUM


                if (typeDeclaration != null && typeDeclaration.equals(DataType.ENUM.getValue())) {
                    DropdownData dd = getSelectedData();
                    value.setDatatype(DataType.ENUM);
                    value.setValue(dd.getValue());
                } else if (typeDeclaration != null && typeDeclaration.equals(DataType.STATUS.getValue())) {
                    // Status is true when the item key is "true" or its value is "yes"; the zero
                    // item, key "null", is given the value "" and so gives false.
                    value.setDatatype(DataType.STATUS);
                    DropdownData dd = getSelectedData();
                    if (dd != null) {
                        if (dd.getKey() != null && dd.getKey().equals("null")) {
                            dd.setValue("");
                        }
                        value.setValue((dd.getKey() != null && dd.getKey().equals("true")) || dd.getValue().equals("yes") ? new DtStatus(true) : new DtStatus(false));
                    }

                } else if (typeDeclaration != null && typeDeclaration.equals(DataType.NUMBER.getValue())) {
                    // The item text is parsed after turning commas into dots, e.g. "2,50" gives
                    // 2.5; the zero item's value is set to null and an empty data list gives no
                    // content.
                    value.setDatatype(DataType.NUMBER);
                    DropdownData dd = getSelectedData();
                    if (dd != null) {
                        if (dd.getKey() != null && dd.getKey().equals("null")) {
                            dd.setValue(null);
                        }
                        if (dd.getValue() != null) {
                            if (data == null || data.size() == 0) {
                                value.setValue(null);
                            } else {
                                value.setValue(new DtNumber(Double.parseDouble(dd.getValue().toString().replace(",", "."))));
                            }
                        }
                    }
                } else if (typeDeclaration != null && typeDeclaration.equals(DataType.FREQUENCY.getValue())) {
                    // The frequency is rebuilt from the item key, which setData sets to the
                    // frequency value.
                    value.setDatatype(DataType.FREQUENCY);
                    DropdownData dd = getSelectedData();
                    if (dd != null) {
                        if (dd.getKey() != null && dd.getKey().equals("null")) {
                            dd.setValue("");
                        }
                        value.setValue(new DtFrequency(dd.getKey()));
                    }

                } else {
                    // Any other declared type is read as text; the zero item becomes "" and with
                    // an empty data list the placeholder text is not returned.
                    value.setDatatype(DataType.TEXT);
                    DropdownData dd = getSelectedData();
                    if (dd != null) {
                        if (dd.getKey() != null && dd.getKey().equals("null")) {
                            dd.setValue("");
                        }
                        if (dd.getValue() != null) {
                            if (data == null || data.size() == 0) {

                                value.setValue(null);
                            } else {
                                value.setValue(new DtText(dd.getValue().toString()));
                            }
                        }
                    }
                }
                Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
                return value;
            }

            //ds = database
            else {
                //get selected
                DropdownData ddd = getSelectedData();
                // For database sources ENUM and TEXT items return their value directly; every
                // other declared type gives a POINTER.
                if (typeDeclaration != null && typeDeclaration.equals(DataType.ENUM.getValue())) {
                    value.setDatatype(DataType.ENUM);
                    value.setValue(ddd.getValue());
                } else if (typeDeclaration != null && typeDeclaration.equals(DataType.TEXT.getValue())) {
                    value.setDatatype(DataType.TEXT);
                    DtText d = new DtText();
                    d.setText(ddd.getValue().toString());
                    value.setValue(d);
                } else {
                    // The pointer id is the item key, i.e. the pointed-to or containing row id; an
                    // item without key gives no content.
                    value.setDatatype(DataType.POINTER);
                    if (ddd == null || ddd.getKey() == null) {
                        value.setValue(null);
                        Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
                        return value;
                    } else {

                        DtPointer d = new DtPointer();
                        d.setId(ddd.getKey());
                        d.setValue(ddd.getValue());
                        value.setValue(d);

                        Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());

                        return value;
                    }
                }
            }
        Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
        return value;
    }

    /**
     * Sort given list alphabetically.
     */
    public static void sortLocalStringData(List<DropdownData> dd, final GnLwSort.SortOrder sortOrder) {
        // Sorts in place by each item's value text in upper case, so order ignores letter case;
        // every item must have a non-null value.
        if (dd == null || dd.size() <= 0) {
            return;
        }
        Collections.sort(dd, new Comparator<DropdownData>() {
            @Override
            public int compare(DropdownData lhs, DropdownData rhs) {
                // Upper-casing makes "apple" and "Banana" sort as "APPLE" before "BANANA".
                String left = lhs.getValue().toString().toUpperCase();
                String right = rhs.getValue().toString().toUpperCase();

                if (left != null && right != null) {
                    if (sortOrder.equals(GnLwSort.SortOrder.REGULAR)) {
                        return left.compareTo(right);
                    } else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE)) {
                        return right.compareTo(left);
                    } else {
                        return 1;
                    }
                }
                return 1;
            }
        });
    }

    /**
     * Sort given list numerically.
     */
    public static void sortLocalNumericData(List<DropdownData> dd, final GnLwSort.SortOrder sortOrder) {
        // Sorts in place by numeric value; every item value must parse as a number after commas
        // become dots.
        if (dd == null || dd.size() <= 0) {
            return;
        }
        Collections.sort(dd, new Comparator<DropdownData>() {
            @Override
            public int compare(DropdownData lhs, DropdownData rhs) {
                // Parsing compares numbers rather than text, so REGULAR puts 9.5 before 10 where a
                // text sort would put "10" first.
                Double left = Double.parseDouble(lhs.getValue().toString().replace(",", "."));
                Double right = Double.parseDouble(rhs.getValue().toString().replace(",", "."));

                if (left != null && right != null) {
                    if (sortOrder.equals(GnLwSort.SortOrder.REGULAR)) {
                        return left.compareTo(right);
                    } else if (sortOrder.equals(GnLwSort.SortOrder.REVERSE)) {
                        return right.compareTo(left);
                    } else {
                        return 1;
                    }
                }
                return 1;
            }
        });
    }


    //------------------------------------------------------------------------------------------------------------------------
    //change text color
    class DropDownAdapter extends ArrayAdapter<DropdownData> implements IDropDownAdapter {
        /**
         * Being an inner class, the adapter reads textColor, textSize and zeroItemResourceId from
         * the widget at draw time; it keeps its own reference to the list for getCount, getItem
         * and getData.
         */
        private Context context;
        private List<DropdownData> data;


        public DropDownAdapter(Context context, int resource, List<DropdownData> data) {
            super(context, resource, data);
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            return data != null ? data.size() : 0;
        }

        @Override
        public DropdownData getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            try {
                return data.get(position);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds the collapsed row, reusing convertView when possible; rows are multi-line so
            // long texts wrap.
            View row = convertView;
            if (row == null) {
                try {
                    LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.spinner_item, parent, false);
                    ((TextView) row).setSingleLine(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            if (data != null) {
                if (position < data.size()) {
                    // Color and size are applied only when not 0, so 0 means the layout defaults
                    // stay.
                    if (textColor != 0) {
                        ((TextView) row).setTextColor(textColor);
                    }
                    if (textSize != 0) {
                        ((TextView) row).setTextSize(textSize);
                    }

                    // Enum items show their localized value; an empty string shows the zero item
                    // text; a null value leaves the row text as inflated or recycled.
                    if (data.get(position).getValue() != null) {

                        if (data.get(position).getValue() instanceof DtEnum) {
                            DtEnum d = (DtEnum) data.get(position).getValue();
                            ((TextView) row).setText(d.getCurrentLocalizedValue());
                        } else {
                            ((TextView) row).setText(data.get(position).getValue().toString().equals("") ? ResourceManager.getInstance().getStringForDefaultApp(zeroItemResourceId) : data.get(position).getValue().toString());
                        }

                    }


                }
            }
            return row;
        }


        /**
         * Widest laid-out drop-down row seen so far; it only grows, and every later row is widened
         * to it so the rows share one width.
         */
        int maxWidth = 0;

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View row = convertView;


            // A recycled row without a check mark is replaced, because the zero row below removes
            // its check mark and must not be reused for normal items.
            if (row == null || ((CheckedTextView) row).getCheckMarkDrawable() == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.spinner_dropdown_item, null);
                ((TextView) row).setSingleLine(false);
            }

            // A value that is null, empty or equal to the localized zero text marks a zero row; at
            // position 0 it shows the zero text without check mark, and at other positions the
            // text is left as it was.
            if (data.get(position).getValue() != null && !data.get(position).getValue().equals("") && !data.get(position).getValue().equals(ResourceManager.getInstance().getStringForDefaultApp(zeroItemResourceId))) {
                if (data.get(position).getValue() instanceof DtEnum) {
                    DtEnum d = (DtEnum) data.get(position).getValue();
                    ((TextView) row).setText(d.getCurrentLocalizedValue());
                } else {
                    ((TextView) row).setText(data.get(position).getValue().toString());
                }
            } else if (row instanceof CheckedTextView && position == 0) {
                ((TextView) row).setText(ResourceManager.getInstance().getStringForDefaultApp(zeroItemResourceId));
                ((CheckedTextView) row).setCheckMarkDrawable(null);
            }

            // Only rows already laid out report a width above 0.
            if (row.getWidth() > 0) {
                if (row.getWidth() > maxWidth) {
                    maxWidth = row.getWidth();
                }
            }

            if (maxWidth > 0) {
                ((TextView) row).setWidth(maxWidth);
            }


            return row;
        }

        /**
         * Gives IDropDownAdapter callers the list backing this adapter.
         */
        public List<DropdownData> getData() {
            return data;
        }


    }


    //----------------------------------------------------------------------------------------------------------------------
    /* Error validation*/

    public void validationError(boolean error) {
        // Switches the row text color and redraws the rows through the adapter; clearing an error
        // redraws only when the color actually changes.
        if (error) {
            textColor = errorColor;
            if ((BaseAdapter) this.getAdapter() != null) {
                ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
            }
        } else {
            if (textColor != originalColor) {
                textColor = originalColor;
                if ((BaseAdapter) this.getAdapter() != null) {
                    ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A list of two is taken as the zero item plus one real item, so position 1 is chosen; a list
     * of one chooses position 0.
     */
    private void autoSelectFirstItemIfSetSizeOne(List<DropdownData> data) {
        if (data.size() == 2) {
            // select the second item because the first one is the zero item
            setSelectedItem(1);
        } else if (data.size() == 1) {
            setSelectedItem(0);
        }
    }

    /**
     * Captured in init so restorePaddings can put them back after the tag map is applied.
     */
    private void savePaddings(){
        paddingLeft = getPaddingLeft();
        paddingTop = getPaddingTop();
        paddingRight = getPaddingRight();
        paddingBottom = getPaddingBottom();
    }

    /**
     * Reapplies the four saved paddings at once.
     */
    private void restorePaddings(){
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Stores the resource id used for the placeholder text by setupSpinnerHint.
     */
    public void setNoDataValue(String noDataValue) {
        spinnerNoDataResourceId = noDataValue;
    }

    /**
     * Requires an adapter installed by setDropdownData or setupSpinnerHint, both of which use
     * DropDownAdapter.
     */
    public List<DropdownData> getSpinnerAdapterData() {
        return ((IDropDownAdapter) spinnerAdapter).getData();
    }

    public String getDecimalFormat() {
        return decimalFormat;
    }

    public boolean isPointerDataTypeNumeric() {
        return isPointerDataTypeNumeric;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLanguageChange() {
        // Translates the shown items again after a language change and redraws them, clearing any
        // error color.
        HashMap dropdown = (HashMap) getTag();
        DataType dt = null;
        if (StringUtils2.getMapValue("gn:dataType", dropdown) != null) {
            dt = DataType.getDataTypeByValue(StringUtils2.getMapValue("gn:dataType", dropdown));
        }

        // Items with a resource id (zero item, placeholder, frequencies, array entries) are
        // resolved again; others keep their text unless they are numbers.
        if (this.getSpinnerAdapterData() != null && this.getSpinnerAdapterData().size() > 0) {
            for (DropdownData d : this.getSpinnerAdapterData()) {
                if (d.getStringResourceId() != null) {
                    d.setValue(ResourceManager.getInstance().getStringForDefaultApp(d.getStringResourceId()));
                } else {
                    // Commas are turned into dots before parsing because the earlier localization
                    // may have written a comma; the number is then formatted and localized for the
                    // current language.
                    if (dt == DataType.NUMBER && NumberUtils2.isNumeric(d.getValue().toString().replace(",", "."))) {
                        d.setValue(StorageManager.getInstance().localizeNumber(NumberUtils2.formatNumber(this.getDecimalFormat(), d.getValue().toString().replace(",", "."))));
                    }
                }
            }
        }
        ((BaseAdapter) this.getAdapter()).notifyDataSetChanged();
        // Resets the text color to the configured one.
        validationError(false);
    }


    /**
     * Set when new data is installed and cleared on finger lift; exposed through
     * isDisableItemSelectEventState.
     */
    public void setDisableItemSelectEventState(boolean state) {
        disableItemSelectEventState = state;
    }

    public boolean isDisableItemSelectEventState() {
        return disableItemSelectEventState;
    }

    /**
     * Definitions parsed from the tag in setupWidget; null before that.
     */
    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> definitions) {
        this.validationDefinitions = definitions;
    }

    @Override
    public View getValidatedView() {
        return this;
    }

    /**
     * Only gn:act_setItemSelect is handled and other names are ignored; the listener must be the
     * ItemSelectedListener installed by setGlobalEventHandlerReference.
     */
    @Override
    public void setEventEnabled(String event) {
        switch (event) {
            case "gn:act_setItemSelect":
                ((ItemSelectedListener) getOnItemSelectedListener()).setEnabled(true);
                break;
        }
    }

    @Override
    public void setEventDisabled(String event) {
        switch (event) {
            case "gn:act_setItemSelect":
                ((ItemSelectedListener) getOnItemSelectedListener()).setEnabled(false);
                break;
        }
    }

    /**
     * Adding single values is not handled by this widget and always reports false.
     */
    @Override
    public boolean addData(GnValue data) {
        return false;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Map layoutConfiguration() {
        return null;
    }

    @Override
    public void onAllMethodsInvoked(View view) {

    }

    @Override
    public void removeWidget() {

    }

    @Override
    public void backLoad() {

    }

}
