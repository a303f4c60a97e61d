/*
 * A RadioGroup that reads and writes its value as TEXT through the widget data interface. setData
 * checks the child button whose label equals the value, and getData returns the checked button's
 * label. The public isEventTrigger flag is set by GnRadioButton clicks and cleared by setData, so
 * a check made in code is not taken as a user event. The lifecycle and configuration methods are
 * empty or return null or false, and enabling goes through ViewUtils.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Map;

/**
 * A radio group whose value is the TEXT of its checked button.
 */
public class GnRadioGroup extends RadioGroup implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	/**
	 * Log tag used by every logGroup call of this class.
	 */
	private static String TAG = GnRadioGroup.class.getName();

	/**
	 * True while a check change comes from the user (a GnRadioButton click or a restored
	 * selection); only then does the gn:act_setRadioCheck action run.
	 */
	public boolean isEventTrigger = false;

	public GnRadioGroup(Context context) {
		super(context);
	}

	public GnRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the checked button, or null when none is checked.
	 */
	public View getCheckedRadioButton() {
		// getCheckedRadioButtonId gives NO_ID when no button is checked, and the early return
		// turns that case into null.
		if (getCheckedRadioButtonId() == View.NO_ID) {
			return null;
		}
		return findViewById(getCheckedRadioButtonId());
	}

	public boolean isCheckedRadioButton() {
		// True exactly when the checked id resolves to a view inside this group.
		return getCheckedRadioButton() != null;
	}

	@Override
	public boolean setData(GnValue data) {
		// A null GnValue or a null inner value is logged with type NULL, leaves the current check
		// untouched and returns false.
		if (data == null || data.getValue() == null) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		// Matching compares the value's toString with each button's label exactly and
		// case-sensitively. For example, a value "Yes" checks the button labelled "Yes" but not
		// one labelled "yes".
		String text = data.getValue().toString();
		// Only direct children are scanned, in order, so on duplicate labels the first matching
		// button wins; children that are no RadioButton are skipped.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof RadioButton && ((RadioButton) getChildAt(i)).getText().toString().equals(text)) {
				// Clearing the flag before check() marks the resulting check change as set by
				// code, not by the user.
				isEventTrigger = false;
				check(getChildAt(i).getId());
				return true;
			}
		}
		// With no matching label, the checked button stays as it was.
		return false;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		// This widget takes no added values and always reports false.
		return false;
	}

	@Override
	public GnValue getData() {
		// The datatype is always TEXT. With no checked button the value is left unset, so callers
		// get a TEXT GnValue without content.
		GnValue value = new GnValue();
		value.setDatatype(DataType.TEXT);
		View checked = getCheckedRadioButton();
		if (checked instanceof RadioButton) {
			value.setValue(new DtText(((RadioButton) checked).getText().toString()));
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
		return value;
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
		// No widget method names are handled here, so every name returns false.
		return false;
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
