/*
 * A check box widget whose value is its checked state. setData changes the state only when it
 * differs, and sets disableItemCheckEventState first, so the checked-change listener can tell a
 * change made by the program from a user tap. getData builds a new STATUS value from isChecked on
 * every call. The flag's getter and setter let that listener read and clear it.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtStatus;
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
 * A check box whose value is a STATUS: checked or not.
 */
public class GnCheckBox extends AppCompatCheckBox implements GnWidgetDataChanges, GnWidgetLifeCycle, GnWidgetUIChanges {

	private static String TAG = GnCheckBox.class.getName();

	/**
	 * When set, the next checked change runs no gn:act_setCheck action (see
	 * WidgetListeners.CheckedChangeListener, which clears it again).
	 */
	private boolean disableItemCheckEventState = false;

	public GnCheckBox(Context context) {
		super(context);
	}

	public GnCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Read by the checked-change listener to decide whether to skip the action.
	 */
	public boolean isDisableItemCheckEventState() {
		return disableItemCheckEventState;
	}

	public void setDisableItemCheckEventState(boolean disableItemCheckEventState) {
		this.disableItemCheckEventState = disableItemCheckEventState;
	}

	@Override
	public boolean setData(GnValue data) {
		// A null or non-status value is refused with false, and the box keeps its state.
		if (data == null || !(data.getValue() instanceof DtStatus)) {
			Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
			return false;
		}
		Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
		boolean status = ((DtStatus) data.getValue()).getStatus();
		// A value set by the program is no user check, so its change runs no action.
		if (status != isChecked()) {
			// The flag is set only when setChecked will really change the state. An equal state
			// fires no change, which would leave the flag set and swallow the action of the next
			// user tap.
			disableItemCheckEventState = true;
			// Must come after the flag: setChecked calls the listener at once, and the listener
			// reads the flag at that moment.
			setChecked(status);
		}
		return true;
	}

	@Override
	public boolean addData(GnValue gnValue) {
		return false;
	}

	@Override
	public GnValue getData() {
		GnValue value = new GnValue();
		value.setDatatype(DataType.STATUS);
		// A new DtStatus from the current check state; a ticked box gives status true.
		value.setValue(new DtStatus(isChecked()));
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
