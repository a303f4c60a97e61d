/*
 * Shows a list as a spinner whose popup rows each carry a checkbox, so several items can be
 * picked, while the closed spinner shows only a summary: the zero-item text when nothing is
 * checked, else the selected-item text followed by the count. Checked state lives on the
 * DropdownData items themselves. The adapter gets the same list that setDropdownData stores, so a
 * checkbox toggle in the popup is seen at once by getSelectedCount and by the summary redraw.
 * getData joins the checked items' values into one comma-separated text value, reading the current
 * locale's entry when the widget is declared as an enum.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.DataType;
import com.obrolio.entities.DropdownData;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.IDropDownAdapter;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.HashMap;
import java.util.List;

public class GnDropDownSelection extends GnDropDown implements GnWidgetDataChanges, GnWidgetUIChanges {

	private static String TAG = GnDropDownSelection.class.getName();

	float DP = getResources().getDisplayMetrics().density;

	int checkboxWidth = 0;

	public GnDropDownSelection(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GnDropDownSelection(Context context, int identifier) {
		super(context, identifier);
	}

	@Override
	public void setDropdownData(List<DropdownData> data) {
		restoreHeightToAttibuteValue();

		this.data = data;
		// A null or empty list still replaces the stored reference, but the previous adapter stays
		// in place and isDataLoad is left untouched.
		if (data != null && data.size() > 0) { // If data was loaded, build adapter
			setDecimalFormat(); // Ensure number format.
			// The adapter wraps this same list rather than a copy, so checked flags set from the
			// popup rows land on the items this class counts.
			spinnerAdapter = new DropDownAdapter(context, android.R.layout.simple_spinner_item, data);
			this.setAdapter(spinnerAdapter);

			isDataLoad = true;
		}
	}

	/**
	 * Unchecks every item and redraws, so the closed spinner falls back to the zero-item text;
	 * with a null list only the height reset and the redraw happen.
	 */
	public void clearDataSelection() {
		setEmptyDropdownHeight();

		if (data != null) {
			for (DropdownData dropdownData : data) {
				dropdownData.setChecked(false);

			}
		}

		if (spinnerAdapter != null) {
			spinnerAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Counts the checked items afresh on each call and gives 0 for a null list; both row views
	 * call it to build the summary, so three checked items show the selected-item text followed by
	 * 3.
	 */
	public int getSelectedCount() {
		int selectedCount = 0;

		if (data != null) {
			for (DropdownData dropdownData : data) {
				if (dropdownData.isChecked()) {
					selectedCount++;
				}
			}
		}

		return selectedCount;
	}

	@Override
	public void enableWidget() {
		ViewUtils.Companion.enableWidget(this);
	}

	@Override
	public void disableWidget() {
		ViewUtils.Companion.disableWidget(this);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public boolean setData(GnValue value) {
		return super.setData(value);
	}

	@Override
	public GnValue getData() {
		GnValue o = new GnValue();
		// The declared gn:dataType is read from the tag map; when it is missing a message is
		// logged and the non-enum branch below is used.
		String dataType = StringUtils2.getMapValue("gn:dataType", this.getTag());
		if (dataType == null)
			Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "Exception! Missing declaration of gn:dataType on widget.(id: "
					+ StringUtils2.getMapValue("android:id", this.getTag()) + ")");
		// Enum items hold a HashMap of texts keyed by locale code, so the current locale's text is
		// taken; other items add the value's string form. Both branches type the result as TEXT.
		if (dataType != null && dataType.equals(DataType.ENUM.getValue())) {
			o.setDatatype(DataType.TEXT);
			List<DropdownData> datad = getDropdownData();
			// With no list the GnValue keeps only its TEXT type and gets no value.
			if (datad != null) {
				String valuse = "";

				for (DropdownData dropdownData : datad) {
					if (dropdownData.isChecked()) {
						valuse += ((HashMap) dropdownData.getValue())
								.get(ObrolioLauncherApplication.getLocaleCode()) + ",";
					}
				}
				// Drops the trailing comma, so checked values A and B build "A,B," and end as
				// "A,B"; with nothing checked the value is an empty text.
				if (valuse.length() > 0) valuse = valuse.substring(0, valuse.length() - 1);
				o.setValue(new DtText(valuse));
			}
		} else {
			o.setDatatype(DataType.TEXT);
			List<DropdownData> datad = getDropdownData();
			if (datad != null) {
				String valuse = "";

				for (DropdownData dropdownData : datad) {
					if (dropdownData.isChecked()) {
						valuse += dropdownData.getValue() + ",";
					}
				}
				if (valuse.length() > 0) valuse = valuse.substring(0, valuse.length() - 1);
				o.setValue(new DtText(valuse));
			}
		}

		Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", this.getTag()) + ", type: "
				+ o.getDatatype() + "): " + o.getValue());
		return o;
	}

	@Override
	public boolean addData(GnValue value) {
		return super.addData(value);
	}

	/**
	 * Adapter over the shared item list: getView draws the closed summary and getDropDownView
	 * draws the checkbox rows shown in the popup.
	 */
	class DropDownAdapter extends ArrayAdapter<DropdownData> implements IDropDownAdapter {
		private Context context;
		private List<DropdownData> data;

		public DropDownAdapter(Context context, int textViewResourceId, List<DropdownData> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.data = objects;
		}

		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public DropdownData getItem(int position) {
			return data.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
			} else {
				row = convertView;
			}

			// Text color and size are applied only when nonzero, and the closed view shows the
			// summary rather than the item at position.
			if (data != null && position < data.size()) {
				if (textColor != 0) {
					((TextView) row).setTextColor(textColor);
				}
				if (textSize != 0) {
					((TextView) row).setTextSize(textSize);
				}
				((TextView) row).setText(getSelectedCount() == 0 ? ResourceManager.getInstance().getStringForDefaultApp(zeroItemResourceId)
						: ResourceManager.getInstance().getStringForDefaultApp(selectedItemResourceId)
								+ getSelectedCount());
			}

			return row;
		}

		@Override
		public View getDropDownView(final int position, View convertView, ViewGroup parent) {
			View row;

			// inflate your custom row layout also you can use existing android
			// layouts like simple_spinner_item or simple_spinner_dropdown_item
			if (convertView == null || (convertView != null && convertView instanceof CheckedTextView && ((CheckedTextView) convertView)
					.getCheckMarkDrawable() == null)) { // TODO: This conditions look weird to me
				// A recycled CheckedTextView whose check mark drawable was removed, as done for
				// the position 0 placeholder below, is not reused; a fresh checkbox row is
				// inflated instead.
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.drop_down_selection_row, null);
			} else {
				row = convertView;
			}

			// Set checkbox action handler
			((CheckBox) row.findViewById(R.id.checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The comparison makes the listener a no-op when setChecked below only
					// restores the item's own state on a recycled row; a real toggle resets the
					// text color, stores the flag on the item and redraws so the summary count
					// updates.
					if (data.get(position).isChecked() != isChecked) {
						textColor = originalColor;
						// Set the value to the checkbox
						data.get(position).setChecked(isChecked);

						notifyDataSetChanged();
					}
				}
			});

			// Enable or Disable the checkbox
			if (data.get(position).getValue() == null || data.get(position).getValue().equals("") || data.get(position).getValue()
					.equals(ResourceManager.getInstance().getStringForDefaultApp(zeroItemResourceId))) {
				((CheckBox) row.findViewById(R.id.checkbox)).setVisibility(View.INVISIBLE);
				// A null, empty or zero-item value marks a placeholder row: its checkbox is hidden
				// and the row is not clickable, while other rows show the item's stored checked
				// state.
				row.setClickable(false);
			} else {
				((CheckBox) row.findViewById(R.id.checkbox)).setVisibility(View.VISIBLE);
				((CheckBox) row.findViewById(R.id.checkbox)).setChecked(data.get(position).isChecked());
				row.setClickable(true);
			}

			// Set the view
			if (data.get(position).getValue() != null && !data.get(position).getValue().equals("") && !data.get(position).getValue()
					.equals(ResourceManager.getInstance().getStringForDefaultApp(zeroItemResourceId))) {
				// Localized values are HashMaps keyed by locale code; any other value shows its
				// string form. Placeholder rows show the same summary text as getView instead.
				if (data.get(position).getValue() instanceof HashMap) {
					HashMap temp = (HashMap) data.get(position).getValue();
					((TextView) row.findViewById(R.id.textValue)).setText((CharSequence) temp.get(ObrolioLauncherApplication.getLocaleCode()));
				} else {
					((TextView) row.findViewById(R.id.textValue)).setText(data.get(position).getValue().toString());
				}
			} else {
				((TextView) row.findViewById(R.id.textValue)).setText(getSelectedCount() == 0 ? ResourceManager.getInstance().getStringForDefaultApp(zeroItemResourceId)
						: ResourceManager.getInstance().getStringForDefaultApp(selectedItemResourceId)
								+ getSelectedCount());

				// TODO: This look like a hack, I would like just set them to invisible somehow. We should get rid of this piece of code in the future.
				if (row != null && row instanceof CheckedTextView && position == 0) {
					((CheckedTextView) row.findViewById(R.id.textValue)).setCheckMarkDrawable(null);
				}
			}

			return row;
		}

		@Override
		public List<DropdownData> getData() {
			return data;
		}

	}
}
