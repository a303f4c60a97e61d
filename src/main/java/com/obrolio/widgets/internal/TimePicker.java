/*
 * Horizontal row of NumberPicker wheels built in createView: hour, minute, a hidden second wheel
 * and AM/PM. The hour is kept in currentHour as 0-23. The wheel listeners recompute it through
 * readHour, and updateHourPicker maps it back onto the wheels whenever the mode or the hour is
 * set. Minutes and seconds have no copy and are read from their wheels.
 */
package com.obrolio.widgets.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * A time picker of hour, minute and second wheels (the second wheel hidden until shown), in 24
 * or 12 hour mode. The hour is always kept and returned as 0-23.
 */
public class TimePicker extends LinearLayout {

	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;
	private NumberPicker amPmPicker;
	private boolean is24HourView = true;
	/**
	 * Source of getCurrentHour. It changes only through setCurrentHour or the hour and AM/PM
	 * listeners, never when the mode switches.
	 */
	private int currentHour = 0;

	public TimePicker(Context context) {
		super(context);
		createView(context);
	}

	public TimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView(context);
	}

	private void createView(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		hourPicker = new NumberPicker(context);
		minutePicker = new NumberPicker(context);
		secondPicker = new NumberPicker(context);
		amPmPicker = new NumberPicker(context);
		minutePicker.setMinValue(0);
		minutePicker.setMaxValue(59);
		secondPicker.setMinValue(0);
		secondPicker.setMaxValue(59);
		amPmPicker.setMinValue(0);
		amPmPicker.setMaxValue(1);
		// Wheel values 0 and 1 show as AM and PM; readHour and updateHourPicker both treat 1 as
		// PM.
		amPmPicker.setDisplayedValues(new String[] { "AM", "PM" });
		NumberPicker.Formatter twoDigits = new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				// Pads minutes and seconds to two digits, so 5 shows as "05"; the hour wheel has
				// no formatter.
				return String.format("%02d", value);
			}
		};
		minutePicker.setFormatter(twoDigits);
		secondPicker.setFormatter(twoDigits);
		hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Both listeners recompute the full 0-23 hour, because in 12 hour mode it depends
				// on both wheels.
				currentHour = readHour();
			}
		});
		amPmPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				currentHour = readHour();
			}
		});
		secondPicker.setVisibility(View.GONE);
		addView(hourPicker);
		addView(minutePicker);
		addView(secondPicker);
		addView(amPmPicker);
		// Called last, once the hour and AM/PM wheels exist, to give the hour wheel its 0-23 range
		// and hide the AM/PM wheel for the default 24 hour mode.
		updateHourPicker();
	}

	/**
	 * Reads the hour (0-23) from the hour wheel and, in 12 hour mode, the AM/PM wheel.
	 */
	private int readHour() {
		if (is24HourView) {
			return hourPicker.getValue();
		}
		// For example, wheel 12 with PM gives 12 % 12 + 12 = 12, wheel 12 with AM gives 0, and
		// wheel 7 with PM gives 19.
		return hourPicker.getValue() % 12 + (amPmPicker.getValue() == 1 ? 12 : 0);
	}

	/**
	 * Sets the hour wheel's range for the mode and shows currentHour on it.
	 */
	private void updateHourPicker() {
		if (is24HourView) {
			// The range is set before the value because a NumberPicker limits a value to its
			// current range. An hour of 18 would not fit a 1-12 range left over from 12 hour mode.
			hourPicker.setMinValue(0);
			hourPicker.setMaxValue(23);
			hourPicker.setValue(currentHour);
			amPmPicker.setVisibility(View.GONE);
		} else {
			hourPicker.setMinValue(1);
			hourPicker.setMaxValue(12);
			// 0 and 12 o'clock show as 12.
			hourPicker.setValue(currentHour % 12 == 0 ? 12 : currentHour % 12);
			amPmPicker.setValue(currentHour >= 12 ? 1 : 0);
			amPmPicker.setVisibility(View.VISIBLE);
		}
	}

	public void setIs24HourView(Boolean is24HourView) {
		this.is24HourView = is24HourView;
		// currentHour is kept across the switch, so the same time is shown in the other format.
		updateHourPicker();
	}

	public Integer getCurrentHour() {
		return currentHour;
	}

	public void setCurrentHour(Integer currentHour) {
		this.currentHour = currentHour;
		// Expects 0-23, the same form readHour produces.
		updateHourPicker();
	}

	public Integer getCurrentMinute() {
		return minutePicker.getValue();
	}

	public void setCurrentMinute(Integer currentMinute) {
		minutePicker.setValue(currentMinute);
	}

	public Integer getCurrentSeconds() {
		return secondPicker.getValue();
	}

	public void setCurrentSecond(Integer currentSecond) {
		secondPicker.setValue(currentSecond);
	}

	public int getSecondPickerVisibility() {
		return secondPicker.getVisibility();
	}

	public void setSecondPickerVisibility(int visibility) {
		secondPicker.setVisibility(visibility);
	}

	/**
	 * Each wheel is enabled separately, since a LinearLayout's enabled state does not pass to its
	 * children.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		hourPicker.setEnabled(enabled);
		minutePicker.setEnabled(enabled);
		secondPicker.setEnabled(enabled);
		amPmPicker.setEnabled(enabled);
	}
}
