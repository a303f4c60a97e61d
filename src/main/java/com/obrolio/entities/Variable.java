/*
 * A typed value with an id, used as widget data. setValue turns raw strings into the wrapper type
 * that matches the variable's data type. setData takes the value out of an incoming GnValue and
 * converts it to the variable's type when ValueConverter can. getData packs the current type and
 * value back into a GnValue and reuses the last received wrapper. addData merges rows or media
 * into a value that is already present and otherwise behaves like setData.
 */
package com.obrolio.entities;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.ValueConverter;
import com.obrolio.utils.NumberUtils2;
import com.obrolio.widgets.configuration.GnWidgetDataChanges;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.BooleanUtils;

public class Variable implements GnWidgetDataChanges {

    public static final String TAG = Variable.class.getName();

    private DataType type;

    private DataType columnType;
    private Object value;


    private boolean isPersistent = false;
    private GnValue defaultValue;
    /**
     * Used in this class only in log messages.
     */
    private String id;

    /**
     * If you want variable to send pointer instead of value to receivers,
     * make this field true. Then pointer to variable will be send.
     */
    public boolean getPointerValue;


    /**
     * Built from the last wrapper passed to setData and cleared when setData gets null. getData
     * refills this same object and returns it.
     */
    protected GnValue gnWrapper = null; // here we store gn wrapper object


    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public void setDefaultValue(GnValue value) {
        this.defaultValue = value;
    }

    public GnValue getDefaultValue() {
        return defaultValue;
    }

    public boolean isGetPointerValue() {
        return getPointerValue;
    }

    public void setGetPointerValue(boolean getPointerValue) {
        this.getPointerValue = getPointerValue;
    }

    public DataType getColumnType() {
        return columnType;
    }

    public void setColumnType(DataType columnType) {
        this.columnType = columnType;
    }

    public boolean isPersistent() {
        return isPersistent;
    }

    public void setPersistent(boolean isPersistent) {
        this.isPersistent = isPersistent;
    }

    public Object getValue() {

        // Reading the value also fixes a null type to TEXT, so getType returns TEXT after any
        // read.
        if (type == null)
            type = DataType.TEXT;

        return value;
    }

    /**
     *
     *          THINK TWICE BEFORE DOING THIS WITHOUT GNVALUE WRAPPER !!!
     *          THINK TWICE BEFORE DOING THIS WITHOUT GNVALUE WRAPPER !!!
     *          THINK TWICE BEFORE DOING THIS WITHOUT GNVALUE WRAPPER !!!
     *
     *          THIS METHOD SHOULD NOT EXIST BUT THERE IS STILL MUCH TO REFACTOR BEFORE
     */
    @Deprecated
    public void setValue(Object value) {

        // Defaulting first keeps the switch below from running on a null enum, which would throw a
        // NullPointerException.
        if (type == null)
            type = DataType.TEXT;

        // A null value clears the field directly, with no coercion; the type and the stored
        // wrapper are left as they are.
        if (value == null) {
            this.value = value;
            Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setValue(): NULL");
            return;
        }


        // Only String inputs are converted; any other object, including one that is already typed,
        // is stored as is. ROWS, PICTURES, SIGNATURES and any type without a case never convert.
        // Example: for an INTEGER variable "42" becomes DtInteger(42), while "abc" stays the
        // string "abc".
        switch (type){
            case LONG:
                if (value instanceof String){
                    if(NumberUtils2.isNumeric((String) value)){
                        try {
                            value = new DtLong(Long.valueOf((String) value));
                        } catch (NumberFormatException e) {
                            // not a whole number in range, the raw string is stored
                        }
                    }
                }
                break;
            case INTEGER:
                if (value instanceof String){
                    if(NumberUtils2.isNumeric((String) value)){
                        try {
                            value = new DtInteger(Integer.valueOf((String) value));
                        } catch (NumberFormatException e) {
                            // not a whole number in range, the raw string is stored
                        }
                    }
                }
                break;
            case STATUS:
                if (value instanceof String){
                    // Only the exact lowercase strings "true" and "false" convert, so "TRUE" or
                    // "yes" stay raw strings.
                    if ("true".equals(value) || "false".equals(value)){
                        value = new DtStatus(BooleanUtils.toBoolean((String) value));
                    }
                }
                break;
            case DATETIME:
                if (value instanceof String){
                    if(NumberUtils2.isNumeric((String) value)){
                        try {
                            DtDateTime dateTime = new DtDateTime();
                            // The numeric string is read as a long and handed to the date-time as
                            // is, so "1000" gives a DtDateTime set with 1000.
                            dateTime.setDateTime(Long.valueOf((String) value));
                            value = dateTime;
                        } catch (NumberFormatException e) {
                            // not a whole number in range, the raw string is stored
                        }
                    }
                }
                break;
            case POINTER:
                if (value instanceof String){
                    try {
                        // The string is parsed by the application's shared mapper into a map,
                        // whose entries are copied into a new DtPointer. If parsing fails, the
                        // stack trace is printed and the raw string is kept.
                        HashMap map = ObrolioLauncherApplication.mapper.readValue((String) value, HashMap.class);
                        DtPointer pointer = new DtPointer();
                        pointer.putAll(map);
                        value = pointer;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case NUMBER:
                // A comma is accepted as the decimal separator: "3,5" is checked and parsed as
                // "3.5", giving DtNumber(3.5).
                if(value instanceof String && NumberUtils2.isNumeric(value.toString().replace(",", "."))) {
                    value = new DtNumber(new Double(value.toString().replace(",", ".")));
                }
                break;
            case TEXT:
                // Any string is wrapped, including an empty one.
                if (value instanceof String) {
                    value = new DtText((String)value);
                }
                break;
            case ROWS:
                break;
            case PICTURES:
                break;
            case SIGNATURES:
                break;
            case COUNTER:
                if (value instanceof String){
                    if(NumberUtils2.isNumeric((String) value)){
                        try {
                            value = new DtCounter(Long.valueOf((String) value));
                        } catch (NumberFormatException e) {
                            // not a whole number in range, the raw string is stored
                        }
                    }
                }
                break;
            case ENUM:
                if (value instanceof String){
                    // Any string is wrapped as given.
                    value = new DtEnum((String) value);
                }
                break;
        }



        this.value = value;
        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setValue(): " + (value != null ? value.toString() : null));
    }

    // if we get wrapper, we unwrap it and set variable's value directly
    @Override
    public boolean setData(GnValue wrapper) {

        // A null wrapper clears both the stored wrapper and the value and returns false. Every
        // non-null wrapper returns true, even when conversion yields nothing.
        if (wrapper == null) {
            gnWrapper = null;
            this.value = null;
            return false;
        }

        // The new wrapper is stored before the value is taken, so it is replaced even if the value
        // below stays unchanged.
        gnWrapper = new GnValue(wrapper);

        // The value is taken as is when the wrapper's datatype already matches or ValueConverter
        // reports no conversion. Otherwise it is converted to this variable's type. Strings
        // arriving this way skip the coercion done in setValue.
        if (this.type == wrapper.getDatatype() || !ValueConverter.canConvert(this.type, wrapper)) {
            this.value = wrapper.getValue();
        } else {
            GnValue converted = ValueConverter.convert(this.type, wrapper);
            // If conversion gives null, the previous value is kept.
            if (converted != null) {
                this.value = converted.getValue();
            }
        }

        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "setData() (id: " + this.id + ", type: " + this.getType() + "): " + (this.value != null ? this.value.toString() : null));
        return true;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // if we get wrapper, we wrap variable's value into wrapper and return wrapper
    @Override
    public GnValue getData() {

        // With no stored wrapper a fresh GnValue is returned. Otherwise the stored wrapper itself
        // is refilled and returned, so every call hands out the same object.
        GnValue res;
        if (gnWrapper == null)
            res = new GnValue(); // we can always get correct type from variable
        else {
            gnWrapper.setValue(null); // leave what is always correct
            res = gnWrapper;
        }

        // Only a true flag is copied across; when it is false, the flag already on the new or
        // reused wrapper is left as it is.
        if (isGetPointerValue())
            res.setIsGetPointerValue(true);

        // Type and value always come from the variable's own fields, never from the stored
        // wrapper.
        res.setDatatype(getType());
        res.setValue(getValue());
        Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "getData() (id: " + this.id + ", type: " + this.getType() + "): " + res.getValue());
        return res;
    }

    @Override
    public boolean addData(GnValue value) {
        // This getValue call also fixes a null type to TEXT, so the switch below never sees null.
        // An empty variable simply takes the incoming wrapper through setData, and the result is
        // true whatever setData returns.
        if (getValue() == null) {
            this.setData(value);
            return true;
        } else
            switch (getType()) {
                case ROWS:
                    // Rows can only be merged from incoming ROWS data, and the stored value must
                    // be a DtRows for the cast below. The incoming rows are copied into a new list
                    // before they are added.
                    if (value.getDatatype() != DataType.ROWS) {
                        Logger2.logGroup(Logger2.LogGroup.EXCEPTION, TAG, "addData() - data can not be added to variable " + this.id + " if incoming data is not of type rows");
                        return false;
                    }
                    if (value.getValue() == null) {
                        Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "addData() - nothing was added to variable " + this.id + " because incoming data was empty");
                        return false;
                    }
                    ((DtRows)this.value).addRows( new ArrayList<>(value.getValue(DtRows.class).getRows()) );

                    return true;

                case PICTURES:
                case SIGNATURES:

                    // A null incoming value counts as success, with nothing added.
                    if (value.getValue() == null) {
                        return true;
                    }

                    // A new DtMedia is built from the stored addresses plus the incoming ones and
                    // then replaces the stored value, so the old object is not changed. The
                    // incoming datatype is not checked; its value only has to cast to DtMedia.
                    DtMedia media = new DtMedia();
                    media.getMediaAddress().addAll(((DtMedia)this.value).getMediaAddress());
                    media.getMediaAddress().addAll(((DtMedia)value.getValue()).getMediaAddress());
                    this.value = media;

                    return true;

                // Any other type is not merged: the call is logged, false is returned, and the
                // value stays unchanged.
                default:
                    Logger2.logGroup(Logger2.LogGroup.GNVALUE, TAG, "addData() (id: " + this.id + ", type: " + this.getType() + "): " + value.getValue());
                    return false;
            }
    }
}
