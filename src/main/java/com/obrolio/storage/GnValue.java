/*
 * GnValue holds one stored value tagged with a DataType, together with the ids of the table,
 * column and containing row it belongs to, an optional map of string settings and a pointer flag.
 * valueToString turns the held object into display text by switching on the datatype and casting
 * the object to the matching Dt class. ROWS and ROWSCOLUMN output depends on
 * StorageOptions.getShowRows, and ROWSCOLUMN recurses into nested GnValues with the same options.
 * The static getTextValueFromGnValue builds separator-joined text for phone numbers, emails and
 * text only. Getters return the fields themselves, so value objects and the settings map pass by
 * reference between instances.
 */
package com.obrolio.storage;

import com.obrolio.entities.DataType;
import com.obrolio.entities.EmailAddress;
import com.obrolio.entities.MediaAddress;
import com.obrolio.entities.PhoneNumber;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtCounter;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtIBeacon;
import com.obrolio.entities.datatypes.DtInteger;
import com.obrolio.entities.datatypes.DtLong;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPhoneNumbers;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtRowsColumn;
import com.obrolio.entities.datatypes.DtRowsDebug;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fields are plain mutable state with no validation; any combination of null fields is allowed,
 * and valueToString copes with a null datatype or null value.
 */
public class GnValue {
    private final static String TAG = GnValue.class.getCanonicalName();
    private DataType datatype;
    private Object value;
    private String table_Id;
    private String column_Id;
    private String containingRow_Id;


    /**
     * Stays null until addXmlSetting or setXmlSettings is called; getXmlSetting treats the null
     * map as an absent key.
     */
    Map<String, String> xmlSettings;
    /**
     * Only stored, copied and exposed here; nothing in this class branches on it.
     */
    boolean isGetPointerValue = false;

    /**
     * Copies references only: the copy shares the source's value object and, if one exists, its
     * settings map, so addXmlSetting on either instance then changes both. If the source map is
     * null, the copy creates its own map on its first addXmlSetting.
     */
    public GnValue(GnValue src) {
        datatype = src.getDatatype();
        value = src.getValue();
        column_Id = src.getColumn_Id();
        table_Id = src.getTable_Id();
        containingRow_Id  = src.getContainingRow_Id();
        xmlSettings = src.getXmlSettings();
        isGetPointerValue = src.isGetPointerValue();
    }

    public GnValue() {
    }

    public DataType getDatatype() {
        return datatype;
    }

    public void setDatatype(DataType datatype) {
        this.datatype = datatype;
    }

    /**
     * Leaves datatype null, so valueToString returns value.toString() (or "NULL") until
     * setDatatype is called.
     */
    public GnValue(Object value){
        this.value = value;
    }

    /**
     * Class.cast returns null for a null value and throws ClassCastException on a type mismatch;
     * that exception is printed and swallowed, so the caller gets null in both cases. In
     * valueToString a mismatch then fails on toString(), which the outer catch turns into "Unable
     * to retrieve value!".
     */
    public <T> T getValue(Class<T> t) {
        T return_value = null;
        try{
            return_value = t.cast(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return return_value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getTable_Id() {
        return table_Id;
    }

    public void setTable_Id(String table_Id) {
        this.table_Id = table_Id;
    }

    public String getColumn_Id() {
        return column_Id;
    }

    public void setColumn_Id(String column_Id) {
        this.column_Id = column_Id;
    }

    public String getContainingRow_Id() {
        return containingRow_Id;
    }

    public void setContainingRow_Id(String containingRow_Id) {
        this.containingRow_Id = containingRow_Id;
    }

    public Map<String, String> getXmlSettings() {
        return xmlSettings;
    }

    public void setXmlSettings(Map<String, String> xmlSettings) {
        this.xmlSettings = xmlSettings;
    }

    public boolean isGetPointerValue() {
        return isGetPointerValue;
    }

    public void setIsGetPointerValue(boolean getPointerValue) {
        isGetPointerValue = getPointerValue;
    }

    /**
     * Creates a HashMap on first use; a repeated key replaces the earlier value.
     */
    public void addXmlSetting(String key, String val) {
        if(xmlSettings == null){
            xmlSettings = new HashMap<String, String>();
        }
        xmlSettings.put(key ,val);
    }

    public String getXmlSetting(String key){
        if (xmlSettings == null) {
            return null;
        }
        return xmlSettings.get(key);
    }

    @Override
    public String toString() {
        return valueToString();
    }

    /**
     * Delegates with options built from a null argument; whether ROWS and ROWSCOLUMN are expanded
     * depends on what getShowRows returns for those options.
     */
    public String valueToString() {
        return valueToString(new StorageOptions(null));
    }

    public String valueToString(StorageOptions storageOptions) {
        // Start time for the duration logged just before returning.
        long start = System.currentTimeMillis();
        // stays null until a case builds a textual representation
        String string = null;
        DataType datatype = this.getDatatype();
        // Kept when the value is null, so most datatypes render a null value as "NULL".
        String return_value = "NULL"; // default

        // Without a datatype there is no type to cast to, so the raw object's own toString is
        // used.
        if(datatype == null ) {
            return  getValue() != null ? getValue().toString() : return_value;
        }

        try {
            switch (getDatatype()) {
                case ASSIGNMENT:
                    if (getValue() != null) {
                        return_value = getValue(DtAssignment.class).toString();
                    }
                    break;
                case DATE:
                    if (getValue() != null) {
                        return_value = getValue(DtDate.class).toString();
                    }
                    break;
                case DATETIME:
                    if (getValue() != null) {
                        return_value = getValue(DtDateTime.class).toString();
                    }
                    break;
                case EMAIL:
                    if (getValue() != null) {
                        // Direct cast: a value of another type throws, the outer catch sets the
                        // result to string, still null here, and the caller gets "Unable to
                        // retrieve value!".
                        DtEmail dtEmail = (DtEmail) getValue();
                        // Each entry adds a header and, for an EmailAddress, "name : email"; two
                        // addresses give "\nrow 0\nA : a@x\n\nrow 1\nB : b@x\n". An empty list
                        // leaves string null, so "NULL" is returned.
                        for (int i = 0; i < dtEmail.getEmails().size(); i++) {
                            if (string == null) {
                                string = "";
                            }
                            string += "\nrow " + i + "\n";
                            // A null element fails instanceof, so that row shows only its header.
                            if (dtEmail.getEmails().get(i) instanceof EmailAddress) {
                                EmailAddress emailAddress = dtEmail.getEmails().get(i);
                                string += emailAddress.getName() + " : " + emailAddress.getEmail() + "\n";
                            }
                        }
                    }
                    if (string != null) {
                        return_value = string;
                    }
                    break;
                case TEXT:
                    if (getValue() != null) {
                        // Accepts a DtText or any other object, for example a plain String.
                        if (getValue() instanceof DtText) {
                            return_value = getValue(DtText.class).toString();
                        } else {
                            return_value = getValue().toString();
                        }
                    }
                    break;
                case INTEGER:
                    if (getValue() != null) {
                        return_value = getValue(DtInteger.class).toString();
                    }
                    break;
                case LONG:
                    if (getValue() != null) {
                        return_value = getValue(DtLong.class).toString();
                    }
                    break;
                case NUMBER:
                    if (getValue() != null) {
                        return_value = getValue(DtNumber.class).toString();
                    }
                    break;
                case PHONENUMBERS:
                    if (getValue() != null) {
                        DtPhoneNumbers dtPhoneNumbers = (DtPhoneNumbers) getValue();
                        // Same layout as EMAIL, with each row rendered as "name : number : info".
                        for (int i = 0; i < dtPhoneNumbers.getPhoneNumbers().size(); i++) {
                            if (string == null) {
                                string = "";
                            }
                            string += "\nrow " + i + "\n";
                            if (dtPhoneNumbers.getPhoneNumbers().get(i) instanceof PhoneNumber) {
                                PhoneNumber phoneNumber = dtPhoneNumbers.getPhoneNumbers().get(i);
                                string += phoneNumber.getName() + " : " + phoneNumber.getPhoneNumber() + " : " + phoneNumber.getInfo() + "\n";
                            }
                        }
                    }
                    if (string != null) {
                        return_value = string;
                    }
                    break;
                case AUDIO:
                case PICTURES:
                case VIDEO:
                case DOCUMENTS:
                    if (getValue() != null) {
                        // A non-list value leaves string null and the result stays "NULL"; an
                        // empty list yields just "\n".
                        if (getValue() instanceof List) {
                            string = "\n";
                            ArrayList<Object> dtMultimedia = (ArrayList<Object>) getValue();
                            for (int i = 0; i < dtMultimedia.size(); i++) {
                                string += "row " + i + "\n";
                                // Elements that are not MediaAddress still get their "row i"
                                // header but no address line.
                                if (dtMultimedia.get(i) instanceof MediaAddress) {
                                    MediaAddress mediaImage = (MediaAddress) dtMultimedia.get(i);
                                    string += mediaImage.getMediaAddress() + "\n";
                                }
                            }
                        }
                    }
                    if (string != null) {
                        return_value = string;
                    }
                    break;
                case SIGNATURES:
                    if (getValue() != null) {
                        if (getValue() instanceof MediaAddress) {
                            // The inner catch turns a failing address lookup into an empty string,
                            // so the result is "" rather than going through the outer handler.
                            try {
                                string = ((MediaAddress) getValue()).getMediaAddress() + "\n";
                            } catch (Exception e) {
                                e.printStackTrace();
                                string = "";
                            }
                        }
                    }
                    if (string != null) {
                        return_value = string;
                    }
                    break;
                case GPS:
                    if (getValue() != null) {
                        return_value = getValue(DtGps.class).toString();
                    }
                    break;
                case IBEACON:
                    if (getValue() != null) {
                        return_value = getValue(DtIBeacon.class).toString();
                    }
                    break;
                case ROWS:
                    // When rows are not shown, a fixed message is returned without reading the
                    // value at all.
                    if (storageOptions.getShowRows()) {

                        // Only a DtRows is rendered, as JSON through DtRowsDebug with the same
                        // options; any other value keeps "NULL".
                        if (getValue() instanceof DtRows) {
                            DtRowsDebug debug = new DtRowsDebug();
                            debug.setDebugRows((DtRows) getValue(), storageOptions);
                            string = debug.dtToJsonString();
                        }
                        if (string != null) {
                            return_value = string;
                        }
                    } else {
                        return_value = "Rows will not be printed due to speed issue it steals time in processing.";
                    }
                    break;
                case ROWSCOLUMN:
                    if (storageOptions.getShowRows()) {
                        if (getValue() != null) {
                            string = "\n";
                            if (getValue() instanceof DtRowsColumn) {
                                // Each nested GnValue is rendered recursively with the same
                                // options, so nested ROWS and ROWSCOLUMN values obey the same
                                // getShowRows setting, and each nested call logs its own timing.
                                ArrayList<GnValue> rowColumn = (ArrayList<GnValue>) ((DtRowsColumn) getValue()).getRowsColumn();
                                for (int i = 0; i < rowColumn.size(); i++) {
                                    string += "row " + i + "\n";
                                    if (rowColumn.get(i) instanceof GnValue) {
                                        string += rowColumn.get(i).valueToString(storageOptions) + "\n";
                                    }
                                }
                            } else if (getValue() instanceof List) {
                                ArrayList<DtText> rowsColumn = (ArrayList<DtText>) getValue();
                                for (int i = 0; i < rowsColumn.size(); i++) {
                                    string += "row " + i + "\n";
                                    if (rowsColumn.get(i) instanceof DtText) {
                                        string += rowsColumn.get(i).getText() + "\n";
                                    }
                                }
                            }
                        }
                        if (string != null) {
                            return_value = string;
                        }
                    } else {
                        return_value = "RowsColumn will not be printed due to speed issue it steals time in processing.";
                    }
                    break;
                case ENUM:
                    if (getValue() != null) {
                        // ENUM renders the current key rather than toString; a null key falls
                        // through to "Unable to retrieve value!" below.
                        return_value = getValue(DtEnum.class).getCurrentKey();
                    }
                    break;
                case TIME:
                    if (getValue() != null) {
                        return_value = getValue(DtTime.class).toString();
                    }
                    break;
                case POINTER:
                    if (getValue() != null) {
                        return_value = getValue(DtPointer.class).toString();
                    }
                    break;
                case STATUS:
                    if (getValue() != null) {
                        return_value = getValue(DtStatus.class).toString();
                    }
                    break;
                case COUNTER:
                    if (getValue() != null) {
                        return_value = getValue(DtCounter.class).toString();
                    }
                    break;
                // Datatypes without a dedicated case use the object's own toString.
                default:
                    if (getValue() != null) {
                        return_value = getValue().toString();
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return_value = string;
        }

        // Also catches a null from getCurrentKey or from a Dt toString.
        if (return_value == null) {
            return_value = "Unable to retrieve value!";
        }
        long end = System.currentTimeMillis();
        // Logs elapsed seconds: a 250 ms call logs 0.25.
        Logger2.logGroup(Logger2.LogGroup.SPEED,TAG,"valueToString(): " + (end-start)/1000.0);
        return return_value;
    }


    /**
     * The gnValue must have a datatype set once its value is non-null, because switching on a null
     * enum throws NullPointerException. A null gnValue or null value returns an empty string.
     */
    public static String getTextValueFromGnValue(GnValue gnValue, String separator, String format) {
        if (separator == null) {
            // Default separator when the caller passes none.
            separator = ";";
        }

        String rVal = "";
        if (gnValue == null || gnValue.getValue() == null) {
            Logger2.logGroup(Logger2.LogGroup.ACTION,TAG, "GnValue or internal value is null. Returning null");
            return rVal;
        }
        switch (gnValue.getDatatype()) {
            case PHONENUMBERS:
                DtPhoneNumbers dtPhoneNumbers = (DtPhoneNumbers) gnValue.getValue();
                // Every number is followed by the separator, the last one included: two numbers
                // give "n1;n2;".
                for (PhoneNumber number : dtPhoneNumbers.getPhoneNumbers()) {
                    // With a format, a fresh PhoneNumber is built with that format, so the stored
                    // entries keep their own format setting.
                    if (format != null) {
                        PhoneNumber pN = new PhoneNumber();
                        pN.setInfo(number.getInfo());
                        pN.setName(number.getName());
                        pN.setPhoneNumber(number.getPhoneNumber());
                        pN.setFormat(format);
                        number = pN;
                    }
                    rVal += number.toString() + separator;
                }
                break;
            case EMAIL:
                DtEmail dtEmails = (DtEmail) gnValue.getValue();
                // Same rule as phone numbers: one trailing separator per address, and a format is
                // applied only to a temporary copy.
                for (EmailAddress address : dtEmails.getEmails()) {
                    if (format != null) {
                        EmailAddress addressTMP = new EmailAddress();
                        addressTMP.setEmail(address.getEmail());
                        addressTMP.setName(address.getName());
                        addressTMP.setFormat(format);
                        address = addressTMP;
                    }
                    rVal += address.toString() + separator;
                }
                break;
            // Text is appended as-is, with no separator.
            case TEXT:
                rVal += gnValue.getValue().toString();
                break;
            // Other datatypes produce an empty string.
            default:
                break;
        }
        return rVal;
    }
}
