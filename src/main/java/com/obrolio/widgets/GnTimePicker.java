/*
 * Time-of-day picker widget that turns a millisecond timestamp into hour, minute and second wheels
 * and turns the wheels back into a TIME value. The constructors pick 12- or 24-hour mode from the
 * device setting and set the text colour. setupWidget parses validation rules from the tag string
 * and shows the current time, which a later setData replaces. getData rebuilds milliseconds from
 * the wheels, counting seconds only while the seconds wheel is visible, and invokeObrolioMethod
 * applies three layout attributes that can change mode, seconds visibility and colour.
 */
package com.obrolio.widgets;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;

import com.obrolio.actions.Action2;
import com.obrolio.actions.ActionResolver;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.layout.XmlLayoutInflater;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.utils.StringUtils2;
import com.obrolio.validation.ViewValidator;
import com.obrolio.validation.impl.ValidationDefinition;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetLifeCycle;
import com.obrolio.widgets.configuration.GnWidgetUIChanges;
import com.obrolio.widgets.configuration.GnWidgetValidation;
import com.obrolio.widgets.internal.TimePicker;
import com.obrolio.widgets.internal.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

/**
 * This class provides a time picker with an option to also select seconds.
 */

public class GnTimePicker extends TimePicker implements GnWidgetDataChanges, GnWidgetValidation, GnWidgetLifeCycle, GnWidgetUIChanges {
    /**
     * Logging tag for the setData and getData trace lines.
     */
    private static String TAG = GnTimePicker.class.getName();
    /**
     * Kept so getData can look up the widget's datatype.
     */
    private Context context;

    /**
     * Stays null until setupWidget or setValidationDefinitions runs; the getter returns it as is.
     */
    List<ValidationDefinition> validationDefinitions = null;

    public GnTimePicker(Context context) {
        super(context);
        this.context = context;
        // The device setting is only the default; the gn:is24HourFormat attribute can override it
        // later.
        this.setIs24HourView(DateFormat.is24HourFormat(context));
        GnDatePicker.changeTextColor(this, "#9f9f9f");
    }

    public GnTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.setIs24HourView(DateFormat.is24HourFormat(context));
        GnDatePicker.changeTextColor(this, "#9f9f9f");
    }

    @Override
    public void setupWidget() {
        // getTag() must be non-null here, and the cast needs parseDefinitions to return an
        // ArrayList, otherwise a ClassCastException is thrown.
        ArrayList<ValidationDefinition> vd = (ArrayList<ValidationDefinition>) ViewValidator.parseDefinitions(getTag().toString());
        this.setValidationDefinitions(vd);

        // Any time shown before setup is replaced with now.
        setValue(System.currentTimeMillis());
    }

    /**
     * Fields are read in the default time zone and the date part is dropped, so 0 ms shows
     * 00:00:00 in UTC but 01:00:00 in UTC+1.
     */
    public void setValue(long yourmilliseconds) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(yourmilliseconds);

        this.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        this.setCurrentMinute(cal.get(Calendar.MINUTE));
        this.setCurrentSecond(cal.get(Calendar.SECOND));
    }

    @Override
    public boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml) {
        switch (name) {
            case "gn:showSeconds":
                // This can only make seconds visible; a false result leaves the current visibility
                // alone. The value is evaluated first, and any result other than "true" parses as
                // false.
                if (Boolean.parseBoolean(Action2.evaluate(parentView, value, null))) {
                    GnTimePicker.this.setSecondPickerVisibility(View.VISIBLE);
                }
                return true;
            case "gn:is24HourFormat":
                GnTimePicker.this.setIs24HourView(Boolean.parseBoolean(Action2.evaluate(parentView, value, null)));
                return true;
            case "gn:textColor":
                // The raw attribute value is passed, without the evaluation the other two
                // attributes get.
                GnDatePicker.changeTextColor(GnTimePicker.this, value);
                return true;
            default:
                // False tells the caller the attribute was not handled here.
                return false;
        }
    }

    @Override
    public boolean setData(GnValue data) {
        if(data == null) {
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
            return false;
        } else {
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "setData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + data.getDatatype() + "): " + data.valueToString());
        }

        // Read retrieved data
        String strDate = "";
        // Non-string values go through String.valueOf, so a null value becomes the text "null" and
        // is rejected below.
        if (data.getValue() instanceof String) {
            strDate = (String) data.getValue();
        } else {
            strDate = String.valueOf(data.getValue());
        }
        if (strDate != null && !strDate.equals("null")) {
            // Long.valueOf throws on non-numeric text such as "12:30", and nothing here catches
            // it. Example: "3723000" in UTC gives 3723 s, which shows as 01:02:03.
            Long millis = Long.valueOf(strDate);
            // set the Date
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date(millis));
            this.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            this.setCurrentMinute(cal.get(Calendar.MINUTE));
            this.setCurrentSecond(cal.get(Calendar.SECOND));
            return true;
        }
        // Reached only for an absent value, so nothing on the wheels changes.
        return false;
    }

    @Override
    public boolean addData(GnValue value) {
        // Adding to a time isn't supported, so this always reports failure.
        return false;
    }

    @Override
    public GnValue getData() {
        // Create GnValue object
        GnValue tempval = new GnValue();
        // The second argument is a message built from a localized string and the widget id; a null
        // datatype makes getData return null.
        DataType dattype = DataType.getDatatypeOfWidget(context, this,
                ResourceManager.getInstance().getStringForDefaultApp("@string/msgBoxGnTimePickerNoDatatypeSet") + ": " + StringUtils2.getMapValue("android:id", getTag()));
        if(dattype == null) {
            Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
            return null;
        }
        tempval.setDatatype(dattype);
        int currentSeconds = 0;
        switch (tempval.getDatatype()) {
            case TIME:
                // Hidden seconds count as 0, even if setData had set the seconds wheel earlier.
                if (this.getSecondPickerVisibility() == View.VISIBLE) {
                    currentSeconds = this.getCurrentSeconds();
                }
                // The time is anchored on the epoch date in the default zone. Example: 14:05 with
                // seconds hidden in UTC gives 14*3600000 + 5*60000 = 50,700,000 ms; other zones
                // shift this by their offset.
                Calendar cal = new GregorianCalendar(1970, 0, 1, this.getCurrentHour(), this.getCurrentMinute(), currentSeconds);
                tempval.setValue(new DtTime(cal.getTimeInMillis()));
                Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: " + tempval.getDatatype() + "): " + tempval.getValue());
                break;
            // Any datatype other than TIME yields no value.
            default:
                Logger2.logGroup(LogGroup.GNVALUE, TAG, "getData() (id: " + StringUtils2.getMapValue("android:id", getTag()) + ", type: NULL): NULL");
                return null;
        }
        return tempval;
    }

    @Override
    public void backLoad() {
    }

    @Override
    public void setGlobalEventHandlerReference(ActionResolver handler) {
    }

    @Override
    public void onSetTagComplete(Object value) {
    }

    @Override
    public void onAllMethodsInvoked(View parentView) {
    }

    @Override
    public void removeWidget() {
    }

    @Override
    public void enableWidget() {
        ViewUtils.Companion util = ViewUtils.Companion;
        // Enabling and disabling are handed to the shared ViewUtils helpers.
        util.enableWidget(this);
    }

    @Override
    public void disableWidget() {
        ViewUtils.Companion util = ViewUtils.Companion;
        util.disableWidget(this);
    }

    @Override
    public View getValidatedView() {
        // The picker itself is the view that validation inspects.
        return this;
    }

    @Override
    public List<ValidationDefinition> getValidationDefinitions() {
        return this.validationDefinitions;
    }

    @Override
    public void setValidationDefinitions(ArrayList<ValidationDefinition> arrayList) {
        this.validationDefinitions = arrayList;
    }

    @Override
    public Map storageConfiguration() {
        return null;
    }

    @Override
    public Map layoutConfiguration() {
        return null;
    }
}
