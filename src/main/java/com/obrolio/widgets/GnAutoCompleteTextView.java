/*
 * Wraps an AutoCompleteTextView in a vertical layout and tracks the chosen entry in selectedData.
 * Entries arrive through setDropdownData, or through setData with a ROWS value; any other value
 * picks a matching entry instead. A pick is set by a dropdown click or by setSelectedItem, and
 * dropped by edits that change the text. getData builds its value only from the pick, so text
 * typed without picking yields a value with no content.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A text field that suggests the entries of its dropdown data while the user types. Its value is
 * the picked entry: a TEXT, or a POINTER (entry key and text) when gn:dataType is "pointer".
 * Rows set as data fill the entries from the value's column.
 */
public class GnAutoCompleteTextView extends LinearLayout implements GnCollectionWidgetDataChanges, GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private static String TAG = GnAutoCompleteTextView.class.getName();
	private Context context;
	private AutoCompleteTextView autoCompleteTextView;
	/**
	 * Starts empty so setSelectedItem can loop before any data arrives. setDropdownData stores the
	 * caller's list itself, not a copy.
	 */
	private List<DropdownData> data = new ArrayList<>();
	/**
	 * The entry the current text stands for, or null when the text was typed freely or cleared.
	 */
	private DropdownData selectedData = null;
	public boolean isAutoCapitalize = false;

	public GnAutoCompleteTextView(Context context) {
		super(context);
		this.context = context;
		createView();
	}

	public GnAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		createView();
	}

	private void createView() {
		setOrientation(LinearLayout.VERTICAL);
		autoCompleteTextView = new AutoCompleteTextView(context);
		// Suggestions appear from the first typed character.
		autoCompleteTextView.setThreshold(1);
		autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from the adapter, so it is one of the DropdownData objects given
				// to setDropdownData.
				selectedData = (DropdownData) parent.getItemAtPosition(position);
			}
		});
		// Typing after a pick drops the pick, unless the text still is the picked entry's.
		autoCompleteTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Worked: after picking "Berlin", typing "Berlinx" clears the pick, and deleting
				// back to "Berlin" does not restore it. setSelectedItem sets the text while
				// selectedData is still null, so this check cannot undo its pick.
				if (selectedData != null && !selectedData.toString().equals(s.toString())) {
					selectedData = null;
				}
			}
		});
		addView(autoCompleteTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public AutoCompleteTextView getAutoCompleteTextView() {
		return autoCompleteTextView;
	}

	public DropdownData getSelectedData() {
		return selectedData;
	}

	public List<DropdownData> getDropdownData() {
		return data;
	}

	public void setDropdownData(List<DropdownData> dropdownData) {
		this.data = dropdownData;
		// A new adapter is built over the given list on every call. The current pick and text are
		// kept, so an old pick survives a data swap until the text changes.
		autoCompleteTextView.setAdapter(new ArrayAdapter<DropdownData>(context, android.R.layout.simple_dropdown_item_1line, dropdownData));
	}

	/**
	 * Picks the entry whose key (for a pointer) or text equals the value; an unknown or missing
	 * value leaves nothing picked.
	 */
	public boolean setSelectedItem(GnValue value) {
		// Clearing first means a failed match leaves the field empty rather than showing the
		// previous pick.
		clearSelection();
		if (value == null || value.getValue() == null) {
			return false;
		}
		for (DropdownData dd : data) {
			// A pointer matches on its id against the entry key; any other type matches on its
			// text against the entry text. Worked: a pointer with id 7 picks the entry keyed 7
			// whatever its text, and a pointer with a null id picks nothing. The first matching
			// entry wins.
			if ((value.getValue() instanceof DtPointer && ((DtPointer) value.getValue()).getId() != null && ((DtPointer) value.getValue()).getId().equals(dd.getKey()))
					|| (!(value.getValue() instanceof DtPointer) && value.getValue().toString().equals(dd.toString()))) {
				// filter false puts the text in without opening the suggestion list.
				autoCompleteTextView.setText(dd.toString(), false);
				selectedData = dd;
				return true;
			}
		}
		return false;
	}

	public void clearSelection() {
		selectedData = null;
		autoCompleteTextView.setText("", false);
	}

	public void clearData() {
		// Installs an empty list and adapter; any current pick stays set.
		setDropdownData(new ArrayList<DropdownData>());
	}

	@Override
	public void updateData(GnValue data) {
		// Updates go through setData, so a ROWS value refills the entries and any other value
		// picks one.
		setData(data);
	}

	@Override
	public boolean setData(GnValue value) {
		if (value == null) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.valueToString());
		// A non-ROWS value, including one whose inner value is null, goes to setSelectedItem,
		// which returns false for a null inner value.
		if (!(value.getValue() instanceof DtRows)) {
			return setSelectedItem(value);
		}
		// Each row gives one entry from the value's column (or the row's first column), keyed by
		// its row id, or by the pointed-to id for a pointer.
		List<DropdownData> dd = new ArrayList<>();
		for (Map<String, GnValue> row : ((DtRows) value.getValue()).getRows()) {
			// Without a column id, the first value in the row map's iteration order is used. An
			// empty row throws NoSuchElementException.
			GnValue cell = value.getColumn_Id() != null ? row.get(value.getColumn_Id()) : row.values().iterator().next();
			if (cell == null || cell.getValue() == null) {
				continue;
			}
			DropdownData entry = new DropdownData(cell.getContainingRow_Id(), cell.getValue().toString());
			entry.setTable(cell.getTable_Id());
			if (cell.getValue() instanceof DtPointer) {
				entry.setKey(((DtPointer) cell.getValue()).getId());
				// For a pointer, the key is overwritten with the pointed-to id, so
				// setSelectedItem's pointer match and getData's pointer both use that id. A number
				// stores its number as the value; other types keep no value.
				entry.setValue(((DtPointer) cell.getValue()).getObjectValue());
			} else if (cell.getValue() instanceof DtNumber) {
				entry.setValue(((DtNumber) cell.getValue()).getNumber());
			}
			dd.add(entry);
		}
		// Rows with a null cell were skipped, so the list can be shorter than the rows.
		setDropdownData(dd);
		return true;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	@Override
	public GnValue getData() {
		GnValue value = new GnValue();
		// The tag's gn:dataType entry is compared with the POINTER type's value; any other or
		// missing entry yields TEXT.
		if (DataType.POINTER.getValue().equals(StringUtils2.getMapValue("gn:dataType", getTag()))) {
			value.setDatatype(DataType.POINTER);
			// With nothing picked, the value keeps its type but has no inner value.
			if (selectedData != null) {
				DtPointer pointer = new DtPointer();
				pointer.setId(selectedData.getKey());
				pointer.setValue(selectedData.getValue());
				value.setValue(pointer);
			}
		} else {
			value.setDatatype(DataType.TEXT);
			if (selectedData != null) {
				// The stored text is the picked entry's text, which equals the field text for as
				// long as the pick holds.
				value.setValue(new DtText(selectedData.toString()));
			}
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
		return value;
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
		return false;
	}

	@Override
	public void enableWidget() {
		// Only the inner text field is toggled; the wrapping layout is left as it is.
		ViewUtils.Companion.enableWidget(autoCompleteTextView);
	}

	@Override
	public void disableWidget() {
		ViewUtils.Companion.disableWidget(autoCompleteTextView);
	}

	@Override
	public void setupWidget() {
	}

	@Override
	public void backLoad() {
	}

	@Override
	public Map storageConfiguration() {
		return null;
	}

	@Override
	public Map layoutConfiguration() {
		return null;
	}

	@Override
	public void setGlobalEventHandlerReference(ActionResolver gleHandler) {
	}

	@Override
	public void onSetTagComplete(Object parentView) {
	}

	@Override
	public void onAllMethodsInvoked(View parentView) {
	}

	@Override
	public void removeWidget() {
	}
}
