/*
 * A date picker widget that converts between the picker's day fields and a millisecond DATE value.
 * setData splits the stored milliseconds into year, month and day with a default-zone Calendar and
 * moves the picker there. getData rebuilds the milliseconds from the picked fields at midnight, so
 * any time of day in the stored value is lost on the way back. The gn:textColor method recolours
 * the inner views through the static changeTextColor.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * A date picker whose value is a DATE: the picked day at 00:00 in the default time zone.
 */
public class GnDatePicker extends DatePicker implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private static String TAG = GnDatePicker.class.getName();

	public GnDatePicker(Context context) {
		super(context);
	}

	public GnDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Gives every text and number wheel inside the view group the colour, a "#rrggbb" string.
	 */
	public static void changeTextColor(ViewGroup viewGroup, String color) {
		// parseColor throws IllegalArgumentException for a colour string it cannot read, before
		// any child is touched.
		int textColor = Color.parseColor(color);
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			// NumberPicker.setTextColor exists only from API 29 (Q). On older versions the wheels
			// are recoloured only through their inner text views, which the recursion below
			// reaches because a NumberPicker is also a ViewGroup.
			if (child instanceof NumberPicker && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				((NumberPicker) child).setTextColor(textColor);
			}
			// A TextView is coloured but not searched further; any other ViewGroup, a NumberPicker
			// included, is searched child by child.
			if (child instanceof TextView) {
				((TextView) child).setTextColor(textColor);
			} else if (child instanceof ViewGroup) {
				changeTextColor((ViewGroup) child, color);
			}
		}
	}

	@Override
	public boolean setData(GnValue data) {
		if (data == null || !(data.getValue() instanceof DtDate)) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		Calendar cal = Calendar.getInstance();
		// Uses the default time zone: a value at 23:30 on some day gives that day, and the time
		// part is dropped.
		cal.setTimeInMillis(((DtDate) data.getValue()).getDate());
		// Calendar.MONTH is zero-based, as updateDate expects, so no shift is needed.
		updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		return true;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	@Override
	public GnValue getData() {
		GnValue value = new GnValue();
		value.setDatatype(DataType.DATE);
		// Midnight in the default zone of the picked day; a value set with a time of day comes
		// back at 00:00.
		value.setValue(new DtDate(new GregorianCalendar(getYear(), getMonth(), getDayOfMonth()).getTimeInMillis()));
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
		return value;
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
		// Only gn:textColor is handled, with the colour string as its value; a null name throws
		// NullPointerException in the switch.
		switch (name) {
			case "gn:textColor":
				changeTextColor(this, value);
				return true;
			default:
				return false;
		}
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
