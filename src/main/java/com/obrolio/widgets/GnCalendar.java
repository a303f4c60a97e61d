/*
 * Keeps a list of picked days beside a CalendarView. The date-change listener toggles the tapped
 * day in or out of selectedDates. setData replaces the whole list and moves the view to its first
 * entry. getData wraps the same list object in a ROWSCOLUMN value. setData keeps the object it is
 * given rather than its entries, so later taps change that very object.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CalendarView;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

/**
 * A calendar on which several days are picked: a tap on a day adds it, a tap on a picked day
 * removes it again. Its value is a ROWSCOLUMN of DATE values (00:00 in the default time zone).
 */
public class GnCalendar extends CalendarView implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private static String TAG = GnCalendar.class.getName();
	/**
	 * Picked days, each a GnValue holding a DtDate; it starts empty, and setData replaces it
	 * rather than emptying it.
	 */
	private DtRowsColumn selectedDates = new DtRowsColumn();

	public GnCalendar(Context context) {
		super(context);
		createView();
	}

	public GnCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView();
	}

	private void createView() {
		setOnDateChangeListener(new OnDateChangeListener() {
			@Override
			public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
				// The three-argument GregorianCalendar uses the default time zone at 00:00, with
				// the zero-based month that CalendarView passes (month 0 is January). Toggling
				// works only because a stored day has exactly this millisecond value.
				long day = new GregorianCalendar(year, month, dayOfMonth).getTimeInMillis();
				// An explicit iterator lets the matching entry be removed during the walk; the
				// first match is removed and the tap ends there. Every entry must hold a DtDate,
				// otherwise the cast throws ClassCastException.
				for (Iterator<GnValue> it = selectedDates.getRowsColumn().iterator(); it.hasNext(); ) {
					if (((DtDate) it.next().getValue()).getDate() == day) {
						it.remove();
						return;
					}
				}
				// With no match the day is appended with DATE type, so the list keeps the order of
				// the taps, not date order.
				GnValue date = new GnValue(new DtDate(day));
				date.setDatatype(DataType.DATE);
				selectedDates.addRow(date);
			}
		});
	}

	@Override
	public boolean setData(GnValue data) {
		// A null value or one of another type both reset the list. Only null counts as success; a
		// value of the wrong type returns false.
		if (data == null || !(data.getValue() instanceof DtRowsColumn)) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			// No value clears the picked days.
			selectedDates = new DtRowsColumn();
			return data == null;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		selectedDates = (DtRowsColumn) data.getValue();
		// The view moves only to the first entry; an empty list leaves the shown month unchanged.
		if (!selectedDates.getRowsColumn().isEmpty()) {
			setDate(((DtDate) selectedDates.getRowsColumn().get(0).getValue()).getDate());
		}
		return true;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	@Override
	public GnValue getData() {
		// Each call makes a new wrapper, but it holds the same selectedDates object the listener
		// keeps changing.
		GnValue value = new GnValue();
		value.setDatatype(DataType.ROWSCOLUMN);
		value.setValue(selectedDates);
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
