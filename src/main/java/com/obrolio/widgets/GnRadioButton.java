/*
 * Radio button that, when clicked, flags its parent GnRadioGroup before the click is processed.
 * This lets the group tell a check made by the user from one set in code.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * A radio button of a GnRadioGroup. A click by the user marks the group's next check change as
 * an event that runs the group's actions.
 */
public class GnRadioButton extends AppCompatRadioButton {

	public GnRadioButton(Context context) {
		super(context);
	}

	public GnRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @return the group that holds the given button, or null when its parent is no RadioGroup.
	 */
	public RadioGroup getRadioGroup(RadioButton radioButton) {
		if (radioButton.getParent() instanceof RadioGroup) {
			return (RadioGroup) radioButton.getParent();
		}
		return null;
	}

	@Override
	public boolean performClick() {
		// getRadioGroup returns null for a parent that is no RadioGroup, so the instanceof test
		// fails and the button clicks like a plain radio button.
		RadioGroup group = getRadioGroup(this);
		if (group instanceof GnRadioGroup) {
			((GnRadioGroup) group).isEventTrigger = true;
		}
		// The flag is set first because super.performClick toggles the check, which fires the
		// group's check change while the flag is already true.
		return super.performClick();
	}
}
