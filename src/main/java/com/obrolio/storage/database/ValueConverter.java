package com.obrolio.storage.database;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtWeekDay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class will convert update and insert values in database before
 * setProperty invocation on document. It also should check type proper
 * combination to ensure that date and time will be not overwritten.
 * <p/>
 */
public class ValueConverter {

    private static String DATE_KEY = "date";
    private static String TIME_KEY = "time";

    private DataType type;

    public void setType(DataType type) {
        this.type = type;
    }

    /**
     * Converts the value according data type
     *
     * @param field
     * @param value
     * @return converted value
     */
    public Object convert(String field, Object value) {

        if (value == null) {
            return null;
        }
        // The type is cleared on every call, so getType-based checks only see a type set by the
        // current value; maps, strings and doubles always leave it null.
        setType(null);

        if (value instanceof Map) {
            // The value is handled through the Map interface, so any Map implementation is accepted.
            Map<String, Object> map2 = (Map<String, Object>) value;
            // if date or time key exists in map, date and time wil be overwritten
            if (((Map) value).containsKey(DATE_KEY) || ((Map) value).containsKey(TIME_KEY)) {
                // When either key is present, only the "date" entry is returned; a map with "time"
                // alone falls through and is returned unchanged.
                for (Map.Entry<String, Object> entry : map2.entrySet()) {
                    if (entry.getKey().equals(DATE_KEY)) {
                        return entry.getValue();
                    }
                }
            }
            // id was changed to UpperCase
            else if (((Map) value).containsKey("id")) {
                // A map with an "id" key is reduced to that id in upper case, e.g. {id: "ab12",
                // name: "x"} becomes "AB12".
                for (Map.Entry<String, Object> entry : map2.entrySet()) {
                    if (entry.getKey().equals("id"))
                        return entry.getValue() == null ? null : entry.getValue().toString().toUpperCase();
                }
            }
        }
        // Strings are always converted into UPPER CASE
        else if (value instanceof String) {
            //If _id set to 'Key Value' UpperCase as well
            if (field.equals("_id")) {
                return value.toString().toUpperCase();
            } else {
                return value.toString().toUpperCase();
            }
        }
        // all double values are stored as long value in database, if possible
        else if (value instanceof Double) {
            // Whole doubles become longs, e.g. 3.0 becomes 3L, while 3.5 stays 3.5. Values beyond
            // the long range clamp when cast, fail the equality check and stay doubles.
            double d = (double) value;
            long l = (long) d;
            if (d == l) {
                return l;
            } else {
                return d;
            }
        }

        // Checks run in this order, so a list whose first map has both "id" and "name" and also
        // "email" is typed as an assignment, not an email list.
        if (value instanceof List) {
            if (isWeekDayList(value)) {
                setType(DataType.WEEKDAY);
            } else if (isAssignmentList(value)) {
                setType(DataType.ASSIGNMENT);
            } else if (isEmailList(value)) {
                setType(DataType.EMAIL);
            } else if (isBankDetailsList(value)) {
                setType(DataType.BANKDETAILS);
                // Only the first entry's IBAN is kept, with everything but letters and digits
                // removed, e.g. "DE12 3456-78" becomes "DE12345678".
                List<HashMap<String, Object>> tempMap = (List<HashMap<String, Object>>) value;
                HashMap<String, Object> tempMap2 = tempMap.get(0);
                value = tempMap2.get("iban").toString().replaceAll("[^0-9a-zA-Z]*", "");
            }
        }
        return value;
    }

    /**
     * The type checks below only inspect the first element; an empty list, or one whose first
     * element is not a HashMap, never matches.
     */
    public static boolean isAssignmentList(Object value) {
        if (value instanceof List) {
            List list = (List) value;
            if (list.size() == 0) return false;
            if (!(list.get(0) instanceof HashMap)) return false;
            return ((Map) list.get(0)).get("id") != null && ((Map) list.get(0)).get("name") != null;
        }
        return false;
    }

    public static boolean isEmailList(Object value) {
        if (value instanceof List) {
            List list = (List) value;
            if (list.size() == 0) return false;
            if (!(list.get(0) instanceof HashMap)) return false;
            return ((Map) list.get(0)).get("email") != null;
        }
        return false;
    }

    public static boolean isPhoneNumberList(Object value) {
        if (value instanceof List) {
            List list = (List) value;
            if (list.size() == 0) return false;
            if (!(list.get(0) instanceof HashMap)) return false;
            return ((Map) list.get(0)).get("phoneNumber") != null;
        }
        return false;
    }

    public static boolean isWeekDayList(Object value) {
        if (value instanceof List) {
            List list = (List) value;
            if (list.size() == 0) return false;
            if (!(list.get(0) instanceof String)) return false;
            // Unlike the other checks, every element is tested, and all must be valid week day
            // names for the list to count.
            for (String day : (List<String>) value) {
                if (!DtWeekDay.WeekDays.isInEnum(day)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static boolean isBankDetailsList(Object value) {
        if (value instanceof List) {
            List list = (List) value;
            if (list.size() == 0) return false;
            if (!(list.get(0) instanceof HashMap)) return false;
            return ((Map) list.get(0)).get("iban") != null;
        }
        return false;
    }

}
