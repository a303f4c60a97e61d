/*
 * A compound widget built in code, with no inflation: a vertical LinearLayout that holds a
 * platform DatePicker and an internal TimePicker. getValue combines the two pickers' fields into
 * one millisecond value, and setValue splits a value back onto them. setData and getData only wrap
 * these in a DtDateTime. Both pickers start at the current time, and the time picker follows the
 * device's 12- or 24-hour setting.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.obrolio.R;
import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.TimePicker;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * A date picker (id dpDate) above a time picker (id dpTime); its value is a DATETIME in
 * milliseconds, to the minute, in the default time zone.
 */
public class GnDateTimePicker extends LinearLayout implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private static String TAG = GnDateTimePicker.class.getName();
	/**
	 * Both pickers are created in createView, so they are non-null once construction is done.
	 */
	private DatePicker datePicker;
	private TimePicker timePicker;

	public GnDateTimePicker(Context context) {
		super(context);
		createView(context);
	}

	public GnDateTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView(context);
	}

	private void createView(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(context);
		// Fixed ids let the platform save and restore each picker's state by id.
		datePicker.setId(R.id.dpDate);
		timePicker = new TimePicker(context);
		timePicker.setId(R.id.dpTime);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		addView(datePicker);
		addView(timePicker);
		// The first value is the current time, to the minute.
		setValue(System.currentTimeMillis());
	}

	public long getValue() {
		// The five-argument GregorianCalendar leaves seconds and milliseconds at 0, so a time of
		// 10:15:42 that was set earlier reads back as 10:15:00.
		return new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute()).getTimeInMillis();
	}

	public void setValue(long millis) {
		// Uses the default time zone. HOUR_OF_DAY gives 0 to 23 whether or not the picker shows a
		// 12-hour view.
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
	}

	@Override
	public boolean setData(GnValue data) {
		if (data == null || !(data.getValue() instanceof DtDateTime)) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		// Goes through setValue, so any seconds in the stored value are dropped when it is read
		// back.
		setValue(((DtDateTime) data.getValue()).getDateTime());
		return true;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	@Override
	public GnValue getData() {
		GnValue value = new GnValue();
		value.setDatatype(DataType.DATETIME);
		value.setValue(new DtDateTime(getValue()));
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + value.getDatatype() + "): " + value.getValue());
		return value;
	}

	@Override
	public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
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
