/*
 * Converts GnValue objects from one DataType to another, pushes values into widgets, variables and
 * drawable resources, and reads values back out of them. convertByColumn rewrites the GnValue it
 * is given, switching first on the wanted type and then on the current one. canConvert is a
 * separate switch over type pairs and does not call convertByColumn. setValueToTarget and
 * updateCollectionWidget first reshape a source holding DtRows to suit the target, then hand it to
 * setWidgetValue, loadDrawable, setData or updateData. toGnValue and resolveText read values from
 * widgets, variables and string resources, and getRowIndex works out a row index from a widget id.
 * These methods share no state of their own; they use the StorageManager, ResourceManager and
 * ObrolioLauncherApplication singletons.
 */
package com.obrolio.storage;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.actions.Action2;
import com.obrolio.actions.model.WidgetDataNode;
import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.FileInfo;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.Variable;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.logging.Logger2;
import com.obrolio.resources.ResourceManager;
import com.obrolio.resources.ResourcePaths;
import com.obrolio.utils.BitmapUtils;
import com.obrolio.utils.DateUtils2;
import com.obrolio.utils.FileUtil;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.utils.RowValueUtils;
import com.obrolio.widgets.GnAutoCompleteTextView;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnExpandableListView;
import com.obrolio.widgets.GnListView;
import com.obrolio.widgets.GnTableView;
import com.obrolio.widgets.configuration.GnCollectionWidgetDataChanges;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;
import com.obrolio.widgets.internal.TimePicker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Class for converting data between different data types.
 */

public class ValueConverter {

	/**
	 * Tag passed to every Logger2 call in this class; it is public and not final, so any class can
	 * reassign it.
	 */
	public static String TAG = "com.obrolio.storage.ValueConverter";

	/**
	 * Only the ROWS to ASSIGNMENT branch reads the column id, so conversions through this method
	 * pass null for that lookup.
	 */
	public static GnValue convert(DataType dataType, GnValue source) {
		return convertByColumn(dataType, source, null);
	}

	/**
	 * Try to convert source value to the selected data type. The source value is changed in place to the new data type and value object.
	 * Check canConvert() method for data types that can be converted between eachother.
	 * @param dataType The datatype to which the value will be converted.
	 * @param source The source value which will be converted
	 * @param columnId The column whose values are read from rows when converting to assignment.
	 * @return Converted value from source to dataType, the source itself if no conversion applies, or null if source has no data type or conversion failed.
     */
    public static GnValue convertByColumn(DataType dataType, GnValue source, String columnId) {

        // Only the type is checked here; a null source itself throws NullPointerException on this
        // first call.
        if (source.getDatatype() == null) {
            return null;
        }

        // If source data type is same as selected, does nothing.
        if (source.getDatatype().equals(dataType)) {
            // The same object comes back, so a caller that changes the result also changes source.
            return source;
        }

        // Source data type is different as selected -> try to convert source value to selected dataType.
        switch (dataType) {
            // Each LONG branch sets the type first and the value second; a missing inner value
            // ends up as a LONG with a null value.
            case LONG:
                switch (source.getDatatype()) {
                    case NUMBER:
                        source.setDatatype(DataType.LONG);
                        if (source.getValue(DtNumber.class) != null) {
                            // Converting double to long truncates toward zero: 12.9 gives 12 and
                            // -12.9 gives -12, NaN gives 0, and values beyond the long range clamp
                            // to Long.MAX_VALUE or Long.MIN_VALUE.
                            long longValue = Double.valueOf(source.getValue(DtNumber.class).getNumber()).longValue();
                            source.setValue(new DtLong(longValue));
                        } else {
                            source.setValue(null);
                        }
                        break;
                    case DATE:
                        source.setDatatype(DataType.LONG);
                        if (source.getValue(DtDate.class) != null) {
                            long date = source.getValue(DtDate.class).getDate();
                            source.setValue(new DtLong(date));
                        } else {
                            source.setValue(null);
                        }
                        break;
                    case DATETIME:
                        source.setDatatype(DataType.LONG);
                        // Any exception from reading the date-time is printed, and the method
                        // still goes on to return source.
                        try {
                            if (source.getValue(DtDateTime.class) != null) {
                                long dateTime = source.getValue(DtDateTime.class).getDateTime();
                                source.setValue(new DtLong(dateTime));
                            } else {
                                source.setValue(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Conversions to NUMBER go through double, so every case below stores a DtNumber.
            case NUMBER:
                switch (source.getDatatype()) {
                    case TEXT:
                        // Text that fails the NumberUtils2 check is left untouched and is returned
                        // still typed TEXT, so a caller must check the type of the result. For
                        // example, "12.5" becomes DtNumber 12.5, while "abc" stays TEXT.
                        if (source.getValue() instanceof DtText && NumberUtils2.isNumber(((DtText) source.getValue()).getText())) {
                            // Source value is numeric text. Convert text to number and save it to source value.
                            source.setDatatype(DataType.NUMBER);
                            // Double.valueOf parses the text again here; a string that isNumber
                            // accepts but Double rejects throws NumberFormatException out of this
                            // method.
                            Double temp = Double.valueOf(source.getValue(DtText.class).getText());
                            source.setValue(new DtNumber(temp));
                        }
                        break;
                    case COUNTER:
                        source.setDatatype(DataType.NUMBER);
                        // The counter's long widens to double, and above 2^53 it loses precision:
                        // 9007199254740993 is stored as 9007199254740992. No null check guards the
                        // counter here.
                        Double temp = Double.valueOf(source.getValue(DtCounter.class).getLongNumber());
                        source.setValue(new DtNumber(temp));
                        break;
                    case DATE:
                        source.setDatatype(DataType.NUMBER);
                        if (source.getValue(DtDate.class) != null) {
                            // Unlike the LONG target, a missing DATE, TIME or DATETIME value
                            // becomes 0.0 here instead of null. The temp variable is shared across
                            // the cases of this switch.
                            temp = Double.valueOf(source.getValue(DtDate.class).getDate());
                            source.setValue(new DtNumber(temp));
                        } else {
                            source.setValue(new DtNumber(0.0));
                        }
                        break;
                    case TIME:
                        source.setDatatype(DataType.NUMBER);
                        if (source.getValue(DtTime.class) != null) {
                            temp = Double.valueOf(source.getValue(DtTime.class).getTime());
                            source.setValue(new DtNumber(temp));
                        } else {
                            source.setValue(new DtNumber(0.0));
                        }
                        break;
                    case DATETIME:
                        source.setDatatype(DataType.NUMBER);
                        if (source.getValue(DtDateTime.class) != null) {
                            temp = Double.valueOf(source.getValue(DtDateTime.class).getDateTime());
                            source.setValue(new DtNumber(temp));
                        } else {
                            source.setValue(new DtNumber(0.0));
                        }
                        break;
                    case LONG:
                        // No null check is made, so a LONG source with a null value throws
                        // NullPointerException on the next line.
                        DtLong dtLong = source.getValue(DtLong.class);
                        Double number = Double.valueOf(dtLong.getLongNumber());
                        DtNumber dtNumber = new DtNumber(number);
                        // This is the only branch that sets a format on the new DtNumber; it
                        // passes the pattern "#".
                        dtNumber.setFormat("#");
                        source.setDatatype(DataType.NUMBER);
                        source.setValue(dtNumber);
                        break;
                    // A null pointer becomes DtNumber 0.0, and the instanceof test below then
                    // fails, so 0.0 is kept.
                    case POINTER:
                        source.setDatatype(DataType.NUMBER);
                        if (source.getValue() == null) {
                            source.setValue(new DtNumber(0.0));
                        }
                        if (source.getValue() instanceof DtPointer) {
                            try {
                            	// The referenced value is parsed as a double, as canConvert()
                            	// requires; the pointer id is a row id, not a number.
            						double doubleVal = Double.parseDouble(((DtPointer) source.getValue()).getValueAsString());
            						source.setValue(new DtNumber(doubleVal));
                            } catch (Exception e) {
                                // The caller receives null, while source keeps the NUMBER type set
                                // above.
                                Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "Source value '" + source.getValue().toString() + "' is not DtPointer!");
                                return null;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Most branches below write the raw stored number as text rather than a formatted date
            // or time.
            case TEXT:
                switch (source.getDatatype()) {
                    case GPS:
                        source.setDatatype(DataType.TEXT);
                        // Produces "latitude,longitude" with no space, for example 46.05 and 14.5
                        // give "46.05,14.5"; the TEXT to GPS branch further down splits the same
                        // form.
                        String temp = source.getValue(DtGps.class).getLatitude() + "," + source.getValue(DtGps.class).getLongitude();
                        source.setValue(new DtText(temp));
                        break;
                    case NUMBER:
                        source.setDatatype(DataType.TEXT);
                        // A null number still has its type changed to TEXT, but its null value
                        // stays in place and source is returned at once.
                        if (source.getValue(DtNumber.class) == null) {
                            return source;
                        }
                        // The text is whatever DtNumber.toString produces, so its layout depends
                        // on that class.
                        temp = source.getValue(DtNumber.class).toString();
                        source.setValue(new DtText(temp));
                        break;
                    case STATUS:
                        source.setDatatype(DataType.TEXT);
                        temp = source.getValue(DtStatus.class).toString();
                        source.setValue(new DtText(temp));
                        break;
                    case COUNTER:
                        source.setDatatype(DataType.TEXT);
                        temp = (source.getValue(DtCounter.class).toString());
                        source.setValue(new DtText(temp));
                        break;
                    case DATE:
                        source.setDatatype(DataType.TEXT);
                        // Epoch milliseconds are written as decimal digits, for example 86400000
                        // becomes "86400000", which the numeric-text branches can parse back with
                        // Long.valueOf.
                        temp = source.getValue(DtDate.class).getDate() + "";
                        source.setValue(new DtText(temp));
                        break;
                    case TIME:
                        source.setDatatype(DataType.TEXT);
                        temp = source.getValue(DtTime.class).getTime() + "";
                        source.setValue(new DtText(temp));
                        break;
                    case DATETIME:
                        source.setDatatype(DataType.TEXT);
                        temp = source.getValue(DtDateTime.class).getDateTime() + "";
                        source.setValue(new DtText(temp));
                        break;
                    // A null pointer becomes empty text, which then fails the instanceof test and
                    // is kept.
                    case POINTER:
                        source.setDatatype(DataType.TEXT);
                        if (source.getValue() == null) {
                            source.setValue(new DtText(""));
                        }
                        if (source.getValue() instanceof DtPointer) {
                            try {
                            	// isGetPointerValue on the source chooses between the referenced
                            	// value's text and the pointer's own row id.
                            	if(source.isGetPointerValue()){
            						String val = ((DtPointer)source.getValue()).getValueAsString(); 
            						source.setValue(new DtText(val));
            					}else{
            						String id = ((DtPointer)source.getValue()).getId(); 
            						source.setValue(new DtText(id));
            					}
                            } catch (Exception e) {
                                Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "Source value '" + source.getValue().toString() + "' is not DtPointer!");
                                return null;
                            }
                        }
                        break;
                    // As with NUMBER, a null LONG value still gets the TEXT type and is returned
                    // with its null value.
                    case LONG:
                        source.setDatatype(DataType.TEXT);
                        if (source.getValue(DtLong.class) == null) {
                            return source;
                        }
                        temp = source.getValue(DtLong.class).toString();
                        source.setValue(new DtText(temp));
                        break;
                    // A picture is turned into one Base64 string of its image; if there is no
                    // DtMedia, the type stays PICTURES and source is returned unchanged.
                    case PICTURES:
                        if(source != null){
                            DtMedia dtMedia = source.getValue(DtMedia.class);
                            if(dtMedia != null){
                                temp = dtMedia.convertImageToBase64String();
                                source.setDatatype(DataType.TEXT);
                                source.setValue(new DtText(temp));
                                break;
                            }
                        }
                }
                break;
            // Counters hold longs, so every branch below narrows or copies to a long.
            case COUNTER:
                switch (source.getDatatype()) {
                    case TEXT:
                        // Long.valueOf accepts only integer text: "42" becomes counter 42, while
                        // "3.5" throws NumberFormatException if isNumber lets it through.
                        if (source.getValue() instanceof DtText && NumberUtils2.isNumber(((DtText) source.getValue()).getText())) {
                            // Source value is numeric text. Convert text to counter and save it to source value.
                            source.setDatatype(DataType.COUNTER);
                            long longTemp = Long.valueOf(source.getValue(DtText.class).getText());
                            source.setValue(new DtCounter(longTemp));
                        }
                        break;
                    case NUMBER:
                        source.setDatatype(DataType.COUNTER);
                        // The cast truncates, so 7.9 becomes counter 7.
                        long longTemp = (long)source.getValue(DtNumber.class).getNumber();
                        source.setValue(new DtCounter(longTemp));
                        break;
                    case DATE:
                        source.setDatatype(DataType.COUNTER);
                        longTemp = source.getValue(DtDate.class).getDate();
                        source.setValue(new DtCounter(longTemp));
                        break;
                    case TIME:
                        source.setDatatype(DataType.COUNTER);
                        longTemp = source.getValue(DtTime.class).getTime();
                        source.setValue(new DtCounter(longTemp));
                        break;
                    case DATETIME:
                        source.setDatatype(DataType.COUNTER);
                        longTemp = source.getValue(DtDateTime.class).getDateTime();
                        source.setValue(new DtCounter(longTemp));
                        break;
                }
                break;
            // The ordinals 10 to 14 are handled as one group, and canConvert's ROWS case lists the
            // same five ordinals.
            case ROWS:
                // Source data types are matched by their ordinal in DataType.
                switch (source.getDatatype().ordinal()) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        source.setDatatype(DataType.ROWS);
                        // A null value keeps its null but takes the ROWS type.
                        if (source.getValue() == null) {
                            source.setValue(null);
                            break;
                        }

                        // The single value becomes a DtRows with exactly one row, whose only entry
                        // is keyed by the value's column id and holds a GnValue made from source
                        // before source's own value is replaced by the rows.
                        DtRows dtRows = new DtRows();
                        Map<String, GnValue> row = new HashMap<>();
                        GnValue tempValue = new GnValue(source);
                        row.put(source.getColumn_Id(), tempValue);
                        // Add row to db rows
                        dtRows.addRows(Collections.singletonList(row));


                        source.setValue(dtRows);
                        break;
                    default:
                        break;

                }
                break;
            // Only text converts to STATUS.
            case STATUS:
                switch (source.getDatatype()) {
                    case TEXT:
                        source.setDatatype(DataType.STATUS);
                        // Boolean.parseBoolean gives true only for "true" in any letter case;
                        // "yes", "1" or null text all give false.
                        boolean temp = Boolean.parseBoolean(source.getValue(DtText.class).getText());
                        source.setValue(new DtStatus(temp));
                        break;
                }
                break;
            // Every DATE branch passes the millisecond count through DateUtils2.toTimeZone with
            // the GMT zone before storing it; the TIME and DATETIME targets store the number
            // unchanged.
            case DATE:
                switch (source.getDatatype()) {
                    case TEXT:
                        if (source.getValue() instanceof DtText && NumberUtils2.isNumber(((DtText) source.getValue()).getText())) {
                            // Source value is numeric text. Convert text to date and save it to source value.
                            source.setDatatype(DataType.DATE);
                            // Long.valueOf needs integer text, so numeric text with a fraction
                            // throws NumberFormatException here.
                            Long longTemp = Long.valueOf(source.getValue(DtText.class).getText());
                            longTemp = DateUtils2.toTimeZone(longTemp, Action2.Zone.GMT);
                            source.setValue(new DtDate(longTemp));
                        }
                        break;
                    case COUNTER:
                        source.setDatatype(DataType.DATE);
                        Long longTemp = source.getValue(DtCounter.class).getLongNumber();
                        longTemp = DateUtils2.toTimeZone(longTemp, Action2.Zone.GMT);
                        source.setValue(new DtDate(longTemp));
                        break;
                    case NUMBER:
                        source.setDatatype(DataType.DATE);
                        longTemp = (long)source.getValue(DtNumber.class).getNumber();
                        longTemp = DateUtils2.toTimeZone(longTemp, Action2.Zone.GMT);
                        source.setValue(new DtDate(longTemp));
                        break;
                    case TIME:
                        source.setDatatype(DataType.DATE);
                        longTemp = source.getValue(DtTime.class).getTime();
                        longTemp = DateUtils2.toTimeZone(longTemp, Action2.Zone.GMT);
                        source.setValue(new DtDate(longTemp));
                        break;
                    case DATETIME:
                        source.setDatatype(DataType.DATE);
                        longTemp = source.getValue(DtDateTime.class).getDateTime();
                        longTemp = DateUtils2.toTimeZone(longTemp, Action2.Zone.GMT);
                        source.setValue(new DtDate(longTemp));
                        break;
                    case LONG:
                        source.setDatatype(DataType.DATE);
                        longTemp = source.getValue(DtLong.class).getLongNumber();
                        longTemp = DateUtils2.toTimeZone(longTemp, Action2.Zone.GMT);
                        source.setValue(new DtDate(longTemp));
                        break;
                }
                break;
            // TIME values are stored with no zone adjustment, taking the source's long as it is.
            case TIME:
                switch (source.getDatatype()) {
                    case TEXT:
                        if (source.getValue() instanceof DtText && NumberUtils2.isNumber(((DtText) source.getValue()).getText())) {
                            // Source value is numeric text. Convert text to time and save it to source value.
                            source.setDatatype(DataType.TIME);
                            Long longTemp = Long.valueOf(source.getValue(DtText.class).getText());

                            source.setValue(new DtTime(longTemp));
                        }
                        break;
                    case COUNTER:
                        source.setDatatype(DataType.TIME);
                        Long longTemp = source.getValue(DtCounter.class).getLongNumber();
                        source.setValue(new DtTime(longTemp));
                        break;
                    case NUMBER:
                        source.setDatatype(DataType.TIME);
                        longTemp = (long)source.getValue(DtNumber.class).getNumber();
                        source.setValue(new DtTime(longTemp));
                        break;
                    case DATETIME:
                        source.setDatatype(DataType.TIME);
                        longTemp = source.getValue(DtDateTime.class).getDateTime();
                        source.setValue(new DtTime(longTemp));
                        break;
                    case DATE:
                        source.setDatatype(DataType.TIME);
                        longTemp = source.getValue(DtDate.class).getDate();
                        source.setValue(new DtTime(longTemp));
                        break;
                }
                break;
            // DATETIME values are likewise copied as raw longs; NUMBER sources are truncated by
            // the cast, for example 1500.7 becomes 1500.
            case DATETIME:
                switch (source.getDatatype()) {
                    case TEXT:
                        if (source.getValue() instanceof DtText && NumberUtils2.isNumber(((DtText) source.getValue()).getText())) {
                            // Source value is numeric text. Convert text to datetime and save it to source value.
                            source.setDatatype(DataType.DATETIME);
                            Long longTemp = Long.valueOf(source.getValue(DtText.class).getText());
                            source.setValue(new DtDateTime(longTemp));
                        }
                        break;
                    case COUNTER:
                        source.setDatatype(DataType.DATETIME);
                        Long longTemp = source.getValue(DtCounter.class).getLongNumber();
                        source.setValue(new DtDateTime(longTemp));
                        break;
                    case NUMBER:
                        source.setDatatype(DataType.DATETIME);
                        longTemp = (long)source.getValue(DtNumber.class).getNumber();
                        source.setValue(new DtDateTime(longTemp));
                        break;
                    case DATE:
                        source.setDatatype(DataType.DATETIME);
                        longTemp = source.getValue(DtDate.class).getDate();
                        source.setValue(new DtDateTime(longTemp));
                        break;
                    case TIME:
                        source.setDatatype(DataType.DATETIME);
                        longTemp = source.getValue(DtTime.class).getTime();
                        source.setValue(new DtDateTime(longTemp));
                        break;
                }
                break;
            // Text must be exactly two comma-separated numbers; spaces around each part are
            // trimmed.
            case GPS:
                switch (source.getDatatype()) {
                    case TEXT:
                        source.setDatatype(DataType.GPS);
                        // The type is already GPS by this point, so the null returns below leave
                        // source retyped to GPS with its text value still in it.
                        String[] values = source.getValue(DtText.class).getText().split(",");
                        double latitude = 0;
                        double longitude = 0;
                        // "46.05, 14.5" passes with latitude 46.05 and longitude 14.5, while
                        // "46.05" or "1,2,3" split into the wrong number of parts and yield null.
                        if (values.length != 2) {
                            return null;
                        }
                        try {
                            latitude = Double.parseDouble(values[0].trim());
                            longitude = Double.parseDouble(values[1].trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }

                        DtGps gps = new DtGps();
                        gps.setLatitude(latitude);
                        gps.setLongitude(longitude);
                        source.setValue(gps);
                        break;
                }
                break;
            // Pointer conversion uses ordinal groups; each new DtPointer takes its id from the row
            // that contains the value.
            case POINTER:
                // Source data types are matched by their ordinal in DataType.
                switch (source.getDatatype().ordinal()) {
                    case 2:
                    case 3:
                    case 5:
                    case 9:
                    case 22:
                    case 23: {
                        source.setDatatype(DataType.POINTER);
                        DtPointer pointer = new DtPointer();
                        pointer.setId(source.getContainingRow_Id());
                        // For these ordinals the pointer stores the value's toString text, so a
                        // null value throws NullPointerException.
                        pointer.setValue(source.getValue().toString());
                        source.setValue(pointer);
                        break;
                    }
                    case 6:
                    case 15: {
                        source.setDatatype(DataType.POINTER);
                        DtPointer pointer = new DtPointer();
                        pointer.setId(source.getContainingRow_Id());
                        // For ordinals 6 and 15 the value object itself is stored in the pointer,
                        // not its text.
                        pointer.setValue(source.getValue());
                        source.setValue(pointer);
                        break;
                    }
                    default:
                        break;
                }
                break;
            // EMAIL can come from a pointer to a list of name and email maps, or from text.
            case EMAIL:
                switch (source.getDatatype()) {
                    case POINTER:
                        source.setDatatype(DataType.EMAIL);
                        // A null pointer is replaced with an empty DtEmail and the conversion
                        // ends there.
                        if (source.getValue() == null) {
                            source.setValue(new DtEmail());
                            break;
                        }
                        DtEmail emails = new DtEmail();
                        DtPointer pointerVal = source.getValue(DtPointer.class);
                        // The pointer's object value must be a list of maps, or the cast or the
                        // loop throws; canConvert checks this through isEmailList.
                        ArrayList<HashMap<String, Object>> objectVal = (ArrayList<HashMap<String, Object>>) pointerVal.getObjectValue();
                        // Each map adds one address, and a missing key leaves that field unset;
                        // for example {"email": "a@b"} gives an address with no name.
                        for (HashMap<String, Object> emailRecord : objectVal) {
                            EmailAddress emailAddress = new EmailAddress();
                            if (emailRecord.containsKey("name")) {
                                emailAddress.setName(emailRecord.get("name").toString());
                            }
                            if (emailRecord.containsKey("email")) {
                                emailAddress.setEmail(emailRecord.get("email").toString());
                            }
                            emails.getEmails().add(emailAddress);
                        }
                        source.setValue(emails);
                        break;
                    case TEXT:
                        source.setDatatype(DataType.EMAIL);
                        DtEmail email = new DtEmail();
                        EmailAddress emailAddress = new EmailAddress();
                        // The address is taken from DtText.toString rather than getText, and the
                        // name is set to empty text.
                        emailAddress.setEmail(source.getValue(DtText.class).toString());
                        emailAddress.setName("");
                        email.getEmails().add(emailAddress);
                        source.setValue(email);
                        break;
                }
                break;
            // Audio is taken from the first entry returned by the iterator of the first row's map,
            // and that entry's value must be a DtMedia or the cast throws.
            case AUDIO:
                switch (source.getDatatype()) {
                    case ROWS:
                        DtRows dtRows = (DtRows) source.getValue();
                        DtMedia audioFiles = null;
                        // Null or empty rows leave audioFiles null, so source becomes AUDIO with a
                        // null value.
                        if (dtRows != null && !dtRows.getRows().isEmpty()) {
                            audioFiles = (DtMedia) dtRows.getRows().get(0).entrySet().iterator().next().getValue().getValue();
                        }
                        source.setDatatype(DataType.AUDIO);
                        source.setValue(audioFiles);
                        break;
                }
                break;
            // A weekday result always holds a set of exactly one day, computed by DateUtils2 from
            // the milliseconds.
            case WEEKDAY:
                switch (source.getDatatype()) {
                    case DATETIME:
                        source.setDatatype(DataType.WEEKDAY);
                        DtWeekDay.WeekDays weekDay = DateUtils2.getWeekDay(source.getValue(DtDateTime.class).getDateTime());
                        source.setValue(new DtWeekDay(EnumSet.of(weekDay)));
                        break;
                    case DATE:
                        source.setDatatype(DataType.WEEKDAY);
                        weekDay = DateUtils2.getWeekDay(source.getValue(DtDate.class).getDate());
                        source.setValue(new DtWeekDay(EnumSet.of(weekDay)));
                        break;
                }
                break;
            // Builds one assignment per distinct id from the given column of every row; rows
            // without that column, or whose column has another type, are skipped.
            case ASSIGNMENT:
                switch (source.getDatatype()) {
                    case ROWS:
                        DtAssignment assignments = new DtAssignment();
                        // Ids already seen are skipped, so two rows whose pointers share id "p1"
                        // give only one entry.
                        Set<Object> ids = new HashSet<>();
                        DtRows rows = source.getValue(DtRows.class);
                        if (rows != null) {
                            for (Map<String, GnValue> row : rows.getRows()) {
                                if (row.get(columnId) != null) {
                                    GnValue tmpValue = row.get(columnId);
                                    HashMap<String, Object> person = new HashMap<>();
                                    switch (tmpValue.getDatatype()) {
                                        case TEXT:
                                            // For a TEXT column the id comes from the row's "_id"
                                            // column, which must exist as DtText, and the name is
                                            // the column text.
                                            if (ids.contains(row.get("_id").getValue(DtText.class).getText())) {
                                                // This continue skips to the next row in the
                                                // enclosing for loop.
                                                continue;
                                            }
                                            ids.add(row.get("_id").getValue(DtText.class).getText());
                                            person.put("id", row.get("_id").getValue(DtText.class).getText());
                                            person.put("name", tmpValue.getValue(DtText.class).getText());
                                            assignments.add(person);
                                            break;
                                        case POINTER:
                                            // For a POINTER column the pointer id is the id, and
                                            // the referenced value's text is the name.
                                            if (ids.contains(tmpValue.getValue(DtPointer.class).getId())) {
                                                continue;
                                            }
                                            ids.add(tmpValue.getValue(DtPointer.class).getId());
                                            person.put("id", tmpValue.getValue(DtPointer.class).getId());
                                            person.put("name", tmpValue.getValue(DtPointer.class).getValueAsString());
                                            assignments.add(person);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        // Null rows still produce an ASSIGNMENT holding an empty DtAssignment.
                        source.setDatatype(DataType.ASSIGNMENT);
                        source.setValue(assignments);
                        break;
                }
                break;
            default:
                break;
        }
        // Pairs that no branch handles fall through here, and source comes back with its original
        // type.
        return source;
    }

    /**
     * Check if source value can be converted to requested data type.
     * @param dataType the data type to which source value is checked, whether it can be converted to.
     * @param source the data source that would we converted.
     * @return <strong>true</strong> if source value can be converted to <em>dataType</em> or if source value and <em>dataType</em> are same.
     *         Otherwise return <strong>false</strong>.
     */
    public static boolean canConvert(DataType dataType, GnValue source) {

        // A value with no type can never be converted, matching the null result of
        // convertByColumn.
        if (source.getDatatype() == null) {
            return false;
        }

        // The same type counts as convertible, and convertByColumn returns such a source
        // unchanged.
        if (source.getDatatype() == dataType) {
            return true;
        }
        switch (dataType) {
            case NUMBER:
                switch(source.getDatatype()) {
                    case COUNTER:
                        return true;
                    case DATE:
                        return true;
                    case TIME:
                        return true;
                    case DATETIME:
                        return true;
                    case TEXT:
                        // Numeric text is tested by parsing with Double.parseDouble, not
                        // NumberUtils2.isNumber, and each failure prints a stack trace.
                        try {
                            Double.parseDouble(source.getValue(DtText.class).getText());
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    // A pointer counts as numeric only if its referenced value's text parses as a
                    // double; a null pointer value throws inside the try and gives false.
                    case POINTER:
                        try {
                            Double.parseDouble(source.getValue(DtPointer.class).getValueAsString());
                            return true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    default:
                        return false;
                }
            // Any text is reported as convertible to COUNTER, but convertByColumn changes only
            // numeric text and leaves other text typed TEXT.
            case COUNTER:
                switch(source.getDatatype()) {
                    case NUMBER:
                        return true;
                    case DATE:
                        return true;
                    case TIME:
                        return true;
                    case DATETIME:
                        return true;
                    case TEXT:
                        return true;
                    default:
                        return false;
                }
            case TIME:
                switch(source.getDatatype()) {
                    case NUMBER:
                        return true;
                    case COUNTER:
                        return true;
                    default:
                        return false;
                }
            case DATE:
                switch(source.getDatatype()) {
                    case NUMBER:
                        return true;
                    case COUNTER:
                        return true;
                    case DATETIME:
                        return true;
                    case LONG:
                        return true;
                    default:
                        return false;
                }
            case DATETIME:
                switch(source.getDatatype()) {
                    case NUMBER:
                        return true;
                    case COUNTER:
                        return true;
                    case DATE:
                        return true;
                    case TIME:
                        return true;
                    default:
                        return false;
                }
            case TEXT:
                switch(source.getDatatype()) {
                    case NUMBER:
                        return true;
                    case COUNTER:
                        return true;
                    case DATE:
                        return true;
                    case TIME:
                        return true;
                    case DATETIME:
                        return true;
                    case GPS:
                        return true;
                    case POINTER:
                        return true;
                    case LONG:
                        return true;
                    case STATUS:
                        return true;
                    case PICTURES:
                        return true;
                    default:
                        return false;
                }
            // TEXT (ordinal 2) is tested on its origin; the other listed ordinals need only a
            // containing row id, because convertByColumn uses that id for the new DtPointer.
            case POINTER:
                // Source data types are matched by their ordinal in DataType.
                switch (source.getDatatype().ordinal()) {
                    case 2: // TEXT
                        // The column id must be non-null, and then it must be "_id" or "$tableId",
                        // or the value must know its row. For example, column "name" with row id
                        // null gives false.
                        if (source.getColumn_Id() != null && (source.getColumn_Id().equals("_id") || source.getColumn_Id().equals("$tableId") || source.getContainingRow_Id() != null)) {
                            return true;
                        } else {
                            Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "TEXT can only be converted to POINTER if value originates from database");
                            return false;
                        }
                    case 3:
                    case 5:
                    case 6:
                    case 9:
                    case 15:
                    case 22:
                    case 23:
                        return source.getContainingRow_Id() != null;
                    default:
                        return false;
                }
            case EMAIL:
                switch (source.getDatatype()) {
                    case POINTER:
                        try {
                            // This calls isEmailList on the ValueConverter of the database
                            // package, which is a different class; any exception, such as one from
                            // a null pointer value, gives false.
                            boolean result = com.obrolio.storage.database.ValueConverter.isEmailList(source.getValue(DtPointer.class).getObjectValue());
                            if(result){
                                return true;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return false;
                    case TEXT:
                        return true;
                    default:
                        return false;
                }
            case STATUS:
                switch (source.getDatatype()) {
                    case TEXT:
                        return true;
                    default:
                        return false;
                }
            // Ordinals 10 to 14 match the group that convertByColumn wraps into a one-row DtRows.
            case ROWS:
                // Source data types are matched by their ordinal in DataType.
                switch (source.getDatatype().ordinal()) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        return true;
                    default:
                        return false;
                }
            case LONG:
                switch (source.getDatatype()) {
                    case NUMBER:
                        return true;
                    case DATE:
                        return true;
                    case DATETIME:
                        return true;
                    default:
                        return false;
                }
            case AUDIO:
                switch (source.getDatatype()) {
                    case ROWS:
                        return true;
                    default:
                        return false;
                }
            case WEEKDAY:
                switch (source.getDatatype()) {
                    case DATE:
                        return true;
                    case DATETIME:
                        return true;
                    default:
                        return false;
                }
            // Besides ROWS, several types report true here, but convertByColumn changes only a
            // ROWS source to ASSIGNMENT and returns the others unchanged.
            case ASSIGNMENT:
                switch (source.getDatatype()) {
                    case ROWS:
                        return true;
                    case NUMBER:
                        return true;
                    case COUNTER:
                        return true;
                    case DATE:
                        return true;
                    case TIME:
                        return true;
                    case DATETIME:
                        return true;
                    case TEXT:
                        return true;
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * Save the first image file of the source value to the file path of the drawable resource given by <strong>view</strong>.
     *
     * @param view The drawable resource id whose file path is used.
     * @param source The value that contains the image file.
     */
    public static void loadDrawable(Object view, GnValue source) {
        // Only a String resource reference starting with "@drawable/" is handled; anything else
        // returns with nothing written.
        if (!(view instanceof String) || !((String) view).startsWith("@drawable/")) {
            return;
        }

        // ResourceManager maps the reference to a file path, and that file is overwritten with the
        // image below.
        String filename = ResourceManager.getInstance().getPath(view.toString());
        // A path ending in "null" gets ".png" substituted, for example "img/iconnull" becomes
        // "img/icon.png"; String.replace swaps every occurrence of "null" in the path.
        if (filename.endsWith("null")) {
            filename = filename.replace("null", ".png");
        }
        // The value must be an ArrayList of FileInfo, and only its first file is used; an empty
        // list writes nothing.
        if (source != null && source.getValue() != null && source.getValue() instanceof ArrayList) {
            if (((ArrayList) source.getValue()).size() > 0) {
                FileInfo fi = ((ArrayList<FileInfo>) source.getValue()).get(0);
                NamedInputStream is;
                Drawable d;
                is = StorageManager.getInstance().getFileStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getFileById(source.getContainingRow_Id(), fi.getId());
                if (is != null) {
                    try {
                        d = Drawable.createFromStream(is, is.getName());
                        // Only images that decode to a BitmapDrawable are saved; other drawables
                        // are dropped without a log.
                        if (d instanceof BitmapDrawable) {
                            FileUtil.saveBitmap(filename, ((BitmapDrawable) d).getBitmap());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }


    /**
     * Method set value to the corresponding widgets (DatePicker, TimePicker, ImageView, TextView).
     * @param target widget to which the value is set
     * @param source value to be set
     * @return true if the value was set to the widget
     */
	@Deprecated
    public static boolean setWidgetValue(Object target, GnValue source) {

        // The switch matches exact class names, so a subclass of TextView or ImageView falls to
        // default and returns false, which makes setValueToTarget fall back to setData.
        switch (target.getClass().getName()) {
            case "android.widget.ImageView":
            	// Null source is checked only in this branch; the other branches call methods on
            	// source right away.
            	if(source == null){
            		return false;
            	}
                String id = null;
                if (source instanceof List) {
                    List<String> value = (List<String>) source;
                    id = value.get(value.size() - 1);
                } else if (!(source.getValue() instanceof String)) {
                    try {
                        id = ((ArrayList<FileInfo>) source.getValue()).get(0).getId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    id = (String) source.getValue();
                }

                if (id == null || id == "null") {
                    Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "ImageView: document that contains image ID is null");
                    break;
                }
                // The image is looked up in the current app's file storage by the value's
                // containing row id and the image id.
                NamedInputStream is = StorageManager.getInstance().getFileStorage(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId()).getFileById(source.getContainingRow_Id(), id);
                Drawable d;

                try {
                    if (is != null) {
                        d = Drawable.createFromStream(is, is.getName());
                        ((ImageView) target).setImageDrawable(d);
                    } else {
                        // With no stored file, the id is passed to BitmapUtils.loadBitmapFromFile
                        // as the image source instead.
                        d = new BitmapDrawable(StorageManager.getInstance().getContext().getResources(), BitmapUtils.loadBitmapFromFile(id));
                        ((ImageView) target).setImageDrawable(d);
                    }
                    // True is returned only after a drawable has been set; an exception prints and
                    // ends in false.
                    return true;
                } catch (Exception e) {

                    e.printStackTrace();
                }
                break;
            // The calendar starts at the current time, so a source type not matched below sets the
            // picker to today.
            case "android.widget.DatePicker":
                Calendar cal = Calendar.getInstance();
                switch (source.getDatatype()) {
                    case LONG:
                        cal.setTime(new Date(Long.valueOf(String.valueOf(source.getValue(DtLong.class).getLongNumber()))));
                        break;
                    case DATE:
                        // DATE values are read in a GMT calendar so the day does not shift by the
                        // device's offset: 0 millis gives 1970, month 0, day 1, whereas a zone
                        // west of GMT in the default calendar would give 31 December 1969.
                        cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                        cal.setTime(new Date(Long.valueOf(source.getValue(DtDate.class).getDate())));
                        break;
                    case DATETIME:
                        if (source.getValue(DtDateTime.class) != null) {
                            cal.setTime(new Date(Long.valueOf(source.getValue(DtDateTime.class).getDateTime())));
                        } else {
                            Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "DatePicker: long value is null!");
                        }
                        break;
                    case TEXT:
                        // The text must be whole epoch milliseconds; other text throws
                        // NumberFormatException out of the method.
                        cal.setTime(new Date(Long.valueOf(source.getValue(DtText.class).getText())));

                }
                Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "DATEPICKER : " + ((DatePicker) target).getId() + " , value :" + cal.get(Calendar.YEAR) + " , " + cal.get(Calendar.MONTH) + " , " + cal.get(Calendar.DAY_OF_MONTH));
                ((DatePicker) target).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // Calendar months are zero-based, as DatePicker.updateDate expects, and true is
                // returned even when the value was missing and today was used.
                return true;

            // The value is read as a string of epoch milliseconds; a Dt object is turned into text
            // by its own toString, which must then parse as a long.
            case "com.obrolio.widgets.internal.TimePicker":
                String value;
                if (source.getValue() instanceof String) {
                    value = (String) source.getValue();
                } else {
                    value = String.valueOf(source.getValue());
                }
                if (value == null || value == "null") {
                    break;
                }
                // Long.valueOf throws NumberFormatException for text that is not a whole number.
                Long longValue = Long.valueOf(value);
                // Hour and minute are read in the default time zone, with the hour on a 24-hour
                // clock.
                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(new Date(longValue));
                Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "TimePicker : " + ((TimePicker) target).getId() + " , value :" + cal2.get(Calendar.HOUR_OF_DAY) + " , " + cal2.get(Calendar.MINUTE));
                ((TimePicker) target).setCurrentHour(cal2.get(Calendar.HOUR_OF_DAY));
                ((TimePicker) target).setCurrentMinute(cal2.get(Calendar.MINUTE));

                return true;

            // Only the types below produce text; any other type leaves text null and the method
            // returns false.
            case "android.widget.TextView":
                String text = null;
                switch (source.getDatatype()) {
                    case NUMBER:
                        // String.valueOf writes a decimal point, so 5 is shown as "5.0".
                        text = String.valueOf(source.getValue(DtNumber.class).getNumber());
                        break;
                    case GPS:
                        text = source.getValue(DtGps.class).getLatitude() + "," + source.getValue(DtGps.class).getLongitude();
                        break;
                    case POINTER:
                        text = source.getValue(DtPointer.class).getValueAsString();
                        break;
                    case TEXT:
                        text = source.getValue(DtText.class).getText();
                        break;
                    // Only the first phone number of a non-empty list is shown.
                    case PHONENUMBERS:
                        if (source.getValue() != null) {
                            List<PhoneNumber> result = source.getValue(List.class);
                            if (result.size() != 0) {
                                text = result.get(0).getPhoneNumber();
                            }
                        }
                        break;
                    default:
                        break;
                }

                if (text != null) {
                    ((TextView) target).setText(text);
                    return true;
                }
                break;

            default:
                return false;
        }

        return false;
    }

    /**
     * Update data to widget or variable. Data is filled using updateData method in {@link GnCollectionWidgetDataChanges}
     * @param target variable or widget that implements {@link GnCollectionWidgetDataChanges}
     * @param source source of data to be set
     */
    public static void updateCollectionWidget(Object target, GnValue source) {

        // source is ROWS
        if (source.getValue() != null && source.getValue() instanceof DtRows) {
            // Every branch below works on this DtRows, reshaping source to suit the kind of
            // target.
            DtRows rows = source.getValue(DtRows.class);
            // target is rows widget (listView, table, dropDown)
            if (target instanceof GnListView || target instanceof GnExpandableListView
                    || target instanceof GnTableView || target instanceof GnDropDown || target instanceof GnAutoCompleteTextView) {
                // Collection widgets take all the rows, so only the type is set to ROWS again.
                source.setDatatype(DataType.ROWS);
                source.setValue(rows);
            } else if (target instanceof Variable) { // Variable
                Variable variable = (Variable) target;
                DtRowsColumn rowsColumn = new DtRowsColumn();
                // A ROWSCOLUMN variable receives one value per row, taken from source's column id.
                if (variable.getType() == DataType.ROWSCOLUMN) { //Variable->ROWSCOLUMN
                    if (variable.getColumnType() == null) {
                        // With no column type set, each row's entry for that column is copied as
                        // it is.
                        for (int i = 0; i < rows.getRows().size(); i++) {
                            rowsColumn.getRowsColumn().add(new GnValue(rows.getRows().get(i).get(source.getColumn_Id())));
                        }
                    } else {
                        switch (variable.getColumnType()) {
                            case NUMBER:
                            case POINTER:
                            case TEXT:
                                for (int i = 0; i < rows.getRows().size(); i++) {
                                    GnValue tmpValue = rows.getRows().get(i).get(source.getColumn_Id());
                                    // With a column type set, entries of any other type are logged
                                    // and left out, so the column can end up shorter than the row
                                    // list.
                                    if (variable.getColumnType() == tmpValue.getDatatype()) {
                                        rowsColumn.getRowsColumn().add(new GnValue(tmpValue));
                                    } else {
                                        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "setValueToTarget: Wrong dataType (" + tmpValue.getDatatype() + ") is trying to be stored in rowsColumn (" + variable.getColumnType() + ") variable!");
                                    }
                                }
                                break;
                            // An ASSIGNMENT column adds one text value for each assignment's
                            // "name", which must be non-null in each non-null map.
                            case ASSIGNMENT:
                                DtAssignment assignments = new DtAssignment();
                                for (int i = 0; i < rows.getRows().size(); i++) {
                                    if (rows.getRows().get(i).get(source.getColumn_Id()) != null) {
                                        // Only the assignments of the current row are walked, so
                                        // each name is added once for the row it came from.
                                        Collection<HashMap<String, Object>> rowAssignments = (Collection<HashMap<String, Object>>) rows.getRows().get(i).get(source.getColumn_Id()).getValue();
                                        assignments.addAll(rowAssignments);
                                        for (HashMap<String, Object> assignment : rowAssignments) {
                                            if (assignment != null) {
                                                rowsColumn.getRowsColumn().add(new GnValue(new DtText(assignment.get("name").toString())));
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    // Column types not listed above leave the column empty, and source still
                    // becomes ROWSCOLUMN.
                    source.setDatatype(DataType.ROWSCOLUMN);
                    source.setValue(rowsColumn);
                } else if (variable.getType() == DataType.ROWS) { // Variable -> ROWS
                    // A ROWS variable gets the rows back with the type left as it was.
                    source.setValue(rows);
                } else { // Variable -> !ROWS
                    // Any other variable takes only the first row's value for the column; the list
                    // must hold a row, and the GnValue found replaces source only inside this
                    // method, so the caller's object is unchanged on this path.
                    Map<String, GnValue> row = rows.getRows().get(0);
                    GnValue tmpSource = RowValueUtils.findValueByKey(row, source.getColumn_Id());
                    source = tmpSource;
                }
            } else { // Widget -> ROWS
                // Widgets that are not collections also take just the first row's value for the
                // column.
                Map<String, GnValue> row = rows.getRows().get(0);
                GnValue tmpSource = RowValueUtils.findValueByKey(row, source.getColumn_Id());
                source = tmpSource;
            }
        }

        // target is variable or widget that can set data to row
        if (target instanceof GnCollectionWidgetDataChanges) {
            ((GnCollectionWidgetDataChanges) target).updateData(source);
        } else if (target instanceof String && ((String) target).startsWith(ResourcePaths.variablePrefix)) {
            // The variable name is the target with the variable prefix removed; the variable must
            // exist and must implement GnCollectionWidgetDataChanges, or the next line throws.
            Variable var = StorageManager.getInstance().getVariables().get(target.toString().replace(ResourcePaths.variablePrefix, ""));
            ((GnCollectionWidgetDataChanges) var).updateData(source);
        }
    }

    /**
     * Set value to the corresponding target (widget that implements {@link GnWidgetDataChanges}, variable, drawable or variable id).
     * @param target widget, variable or resource id to which the value is set
     * @param source source of data to be set
     */
    public static void setValueToTarget(Object target, GnValue source) {

        // source is ROWS
        if (source != null && source.getValue() != null && source.getValue() instanceof DtRows) {
            // This reshaping is the same as in updateCollectionWidget, except that source is
            // checked for null first.
            DtRows rows = source.getValue(DtRows.class);
            // target is rows widget (listView, table, dropDown)
            if (target instanceof GnListView || target instanceof GnExpandableListView
                    || target instanceof GnTableView || target instanceof GnDropDown || target instanceof GnAutoCompleteTextView) {
                source.setDatatype(DataType.ROWS);
                source.setValue(rows);
            } else if (target instanceof Variable) { // Variable
                Variable variable = (Variable) target;
                DtRowsColumn rowsColumn = new DtRowsColumn();
                // The column gets one value per row from source's column id, filtered by the
                // variable's column type when one is set.
                if (variable.getType() == DataType.ROWSCOLUMN) { //Variable->ROWSCOLUMN

                    if (variable.getColumnType() == null) {
                        for (int i = 0; i < rows.getRows().size(); i++) {
                            rowsColumn.getRowsColumn().add(new GnValue(rows.getRows().get(i).get(source.getColumn_Id())));
                        }
                    } else {
                        switch (variable.getColumnType()) {
                            case NUMBER:
                            case POINTER:
                            case TEXT:
                                for (int i = 0; i < rows.getRows().size(); i++) {
                                    GnValue tmpValue = rows.getRows().get(i).get(source.getColumn_Id());
                                    if (variable.getColumnType() == tmpValue.getDatatype()) {
                                        rowsColumn.getRowsColumn().add(new GnValue(tmpValue));
                                    } else {
                                        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "setValueToTarget: Wrong dataType (" + tmpValue.getDatatype() + ") is trying to be stored in rowsColumn (" + variable.getColumnType() + ") variable!");
                                    }
                                }
                                break;
                            case ASSIGNMENT:
                                DtAssignment assignments = new DtAssignment();
                                for (int i = 0; i < rows.getRows().size(); i++) {
                                    // Each row's assignments are walked on their own, adding one
                                    // name text per non-null assignment map.
                                    if (rows.getRows().get(i).get(source.getColumn_Id()) != null) {
                                        Collection<HashMap<String, Object>> rowAssignments = (Collection<HashMap<String, Object>>) rows.getRows().get(i).get(source.getColumn_Id()).getValue();
                                        assignments.addAll(rowAssignments);
                                        for (HashMap<String, Object> assignment : rowAssignments) {
                                            if (assignment != null) {
                                                rowsColumn.getRowsColumn().add(new GnValue(new DtText(assignment.get("name").toString())));
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                    }
                    // Column types not listed above leave the column empty, and the type still
                    // becomes ROWSCOLUMN.
                    source.setDatatype(DataType.ROWSCOLUMN);
                    source.setValue(rowsColumn);
                } else if (variable.getType() == DataType.ROWS) { // Variable -> ROWS
                    // The rows go back into source, and the variable keeps source's current type.
                    source.setValue(rows);
                } else { // Variable -> !ROWS
                    // Only the first row is read, so rows must not be empty; source is reassigned
                    // only inside this method.
                    Map<String, GnValue> row = rows.getRows().get(0);
                    GnValue tmpSource = RowValueUtils.findValueByKey(row, source.getColumn_Id());
                    source = tmpSource;
                }
            } else { // Widget -> ROWS
                // Widgets that are not collections receive only the first row's column value.
                Map<String, GnValue> row = rows.getRows().get(0);
                GnValue tmpSource = RowValueUtils.findValueByKey(row, source.getColumn_Id());
                source = tmpSource;
            }
        }

        // target is View or other object that implements {@link GnWidgetDataChanges}
        if (target instanceof View) {
            // setWidgetValue is tried first; setData runs only when it returns false and the view
            // implements GnWidgetDataChanges.
            if (!setWidgetValue(target, source)) {
                if (target instanceof GnWidgetDataChanges) {
                    ((GnWidgetDataChanges) target).setData(source);
                }
            }
        } else if (target instanceof Variable) { // target is variable
            ((GnWidgetDataChanges) target).setData(source);
        } else if (target instanceof String) { // target is id of some resource (image, variable)
            String id = (String) target;
            // A drawable reference sends the value to loadDrawable, which writes its image to the
            // resource's file.
            if (id.startsWith("@drawable/")) {
                loadDrawable(target, source);
            } else if (id.startsWith(ResourcePaths.variablePrefix)) {
                // The variable is looked up by name with the prefix removed, and it must exist or
                // setData throws NullPointerException.
                Variable var = StorageManager.getInstance().getVariables().get(target.toString().replace(ResourcePaths.variablePrefix, ""));
                var.setData(source);
            }
        }
    }

    /**
     * Return {@link GnValue} from source object: data of a widget or variable, text of a string resource or an iBeacon value. Otherwise return null.
     * @param object source object
     * @return value of the source object or null
     */
    public static GnValue toGnValue(Object object) {
        // Widgets and variables that implement GnWidgetDataChanges return whatever their getData
        // gives.
        if (object instanceof GnWidgetDataChanges) {
            return ((GnWidgetDataChanges) object).getData();
        } else if (object instanceof String) {
            String id = (String) object;
            // Only string-resource references are resolved, using the default app's strings; other
            // strings give null.
            if (id.startsWith(ResourcePaths.stringPrefix)) {
                GnValue value = new GnValue();
                DtText data = new DtText(ResourceManager.getInstance().getStringForDefaultApp(id));
                value.setDatatype(DataType.TEXT);
                value.setValue(data);
                return value;
            }
        } else if (object instanceof DtIBeacon) {
            // An iBeacon object is wrapped as it is, under the IBEACON type.
            GnValue value = new GnValue();
            value.setDatatype(DataType.IBEACON);
            value.setValue(object);
            return value;
        }
        return null;
    }

    /**
     * Resolve text that refers to a variable or string resource to its value.
     * @param text text with variable or string resource reference
     * @return resolved text, or null if the variable has no text value
     */
    public static String resolveText(String text) {

        // The test is contains, not startsWith; the whole trimmed text, with every occurrence of
        // the prefix removed, is used as the variable name.
        if (text.contains(ResourcePaths.variablePrefix)) {// Variable
            Variable variable = StorageManager.getInstance().getVariables().get(text.trim().replace(ResourcePaths.variablePrefix, ""));
            // Check if variable has data
            if (variable == null || variable.getType() != DataType.TEXT || variable.getData() == null || variable.getData().getValue() == null) {
                text = null;
            } else { // Has value
                GnValue value = toGnValue(variable);
                try {
                    // The value's toString is first parsed by the application's mapper as a
                    // DtText; when that throws IOException, the DtText is read from the value
                    // directly.
                    DtText dtText = ObrolioLauncherApplication.mapper.readValue(value.getValue().toString(), DtText.class);
                    text = dtText.getText();
                } catch (IOException e) {
                    text = value.getValue(DtText.class).getText().toString();
                }
            }
        } else if (text.contains(ResourcePaths.stringPrefix)) { // Placeholder
            // toGnValue resolves only text that starts with the string prefix, so the text must
            // begin with it or value is null here.
            GnValue value = toGnValue(text);
            text = value.getValue(DtText.class).getText();
        }
        return text;
    }


    /**
     * Get index of item that is displayed in row where userInput <strong>object</strong>
     * was clicked, longClicked or changed.
     * The index is read from the brackets of targetWidgetId, either as a number or from the data of the widget named there.
     * Otherwise the level of <strong>node</strong> is used if its changed object is the target widget.
     * @param object view used to look up widgets
     * @param node node with the changed widget and its level
     * @param targetWidgetId id of the target widget
     * @return index of the row, or -1 if none was found
     */
    public static int getRowIndex(View object, WidgetDataNode node, String targetWidgetId) {
        int index = -1;

        try {
            // The number inside the parentheses is used first, for example "list(3)" gives 3. An
            // id with no parentheses makes this substring throw, and so does the one in the
            // fallback.
            index = Integer.parseInt(targetWidgetId.substring(targetWidgetId.indexOf("(") + 1, targetWidgetId.indexOf(")")));
        } catch (Exception e) {
            try {
                // If the bracket content is not a number, it is taken as a widget id, and that
                // widget's data text is parsed as the index, for example "list(rowField)".
                Object target = Action2.findTarget(object, targetWidgetId.substring(targetWidgetId.indexOf("(") + 1, targetWidgetId.indexOf(")")));
                if (target instanceof GnWidgetDataChanges) {
                    index = Integer.parseInt(((GnWidgetDataChanges) target).getData().valueToString());
                }
            } catch (Exception exc) {
                Logger2.logGroup(Logger2.LogGroup.OTHER, TAG, "getRowIndexFromTargetId, no index found, targetWidgetId: " + targetWidgetId);
            }
        }

        // As a last resort the whole id is resolved to a target, and the node's level is used only
        // when the node's changed object is that very target; node must be non-null.
        if (index == -1) {
            Object target = Action2.findTarget(object, targetWidgetId);
            if (node.getChanges() != null) {
                if (node.getChanges() == target) {
                    index = node.getLevel();
                }
            }
        }
        // Still -1 when neither the brackets nor the node yielded an index.
        return index;
    }

}
