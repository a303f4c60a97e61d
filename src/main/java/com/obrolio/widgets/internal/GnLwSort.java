/*
 * Sorts the row list inside a DtRows in place, by one column or by several columns in priority
 * order. Each public entry point picks a comparator factory from the column's DataType: text,
 * email and enum columns compare as locale-collated strings, number columns as doubles, and date
 * and datetime columns as longs. Pointer columns are compared as text or as numbers, depending on
 * whether a sample value holds a String or a Number. The unwrap helpers turn a GnValue into the
 * compared key and return null when extraction throws, so such cells sort as empty cells.
 */
package com.obrolio.widgets.internal;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEmail;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.storage.GnValue;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;

import org.apache.commons.collections4.ComparatorUtils;
import org.apache.commons.lang3.ObjectUtils;

public class GnLwSort {

    /**
     * Used only as the tag for the log line written when a multi-column sort is skipped.
     */
    private String TAG = GnLwSort.class.getName();

    /**
     * The sort direction. REGULAR is ascending with empty values first, and REVERSE is descending
     * with empty values last.
     */
    public enum SortOrder {
        REGULAR("regular"),
        REVERSE("reverse"),
        UNSORTED("unsorted");


        private final String value;

        SortOrder(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Also maps "ASC" to REGULAR and "DESC" to REVERSE, which are checked before the lowercase
         * names. Any other string gives null. v must not be null, because v.equals is called on
         * it.
         */
        public static SortOrder getEnumByValue(String v) {
            SortOrder result = null;
            for (SortOrder order : SortOrder.values()) {
                if (v.equals("ASC")) return REGULAR;
                if (v.equals("DESC")) return REVERSE;
                if (order.getValue().equals(v)) {
                    result = order;
                }
            }
            return result;
        }

        /**
         * True for "ASC", "DESC" and the three lowercase names.
         */
        public static boolean containsSort(String v) {
            return getEnumByValue(v) != null;
        }
    }


    /**
     * Null or empty rows, a column missing from the first row, or a null datatype for it all
     * return without sorting. Only the first row is used to choose the comparator.
     */
    public void sortRowsByColumn(DtRows rows, SortOrder sort, String column) {

        if (rows == null || rows.getRows().size() <= 0) return;

        DataType sortingType = null;

        for (Map.Entry<String, GnValue> entry : rows.getRows().get(0).entrySet()) {
            if (entry.getKey() != null && entry.getKey().equals(column) && entry.getValue().getDatatype() != null) {
                sortingType = entry.getValue().getDatatype();
            }
        }
        if (sortingType == null) return;
        // Email and enum columns go through the text path as well, where they are unwrapped to an
        // address or a localized label.
        if (sortingType == DataType.TEXT) {
            sortRowsByTextColumn(rows, sort, column);
        } else if (sortingType == DataType.NUMBER) {
            sortRowsByNumber(rows, sort, column);
        } else if (sortingType == DataType.DATETIME || sortingType == DataType.DATE) {
            sortRowsByDate(rows, sort, column);
        } else if (sortingType == DataType.EMAIL) {
            sortRowsByTextColumn(rows, sort, column);
        } else if (sortingType == DataType.ENUM) {
            sortRowsByTextColumn(rows, sort, column);
        } else if (sortingType == DataType.POINTER) {
            // The pointer's target type is judged from the first row alone. If that cell is empty,
            // or holds something other than a String or a Number, the rows stay in their current
            // order.
            if (rows.getRows().size() > 0) {
                GnValue value = rows.getRows().get(0).get(column);
                if (value == null || value.getValue() == null) {
                    return;
                }
                if (value.getValue(DtPointer.class).getObjectValue() instanceof String) {
                    sortRowsByTextColumn(rows, sort, column);
                } else if (value.getValue(DtPointer.class).getObjectValue() instanceof Number) {
                    sortRowsByNumber(rows, sort, column);
                }
            }
        }

    }

    /**
     * Each pair is (column name, order string). Earlier pairs take priority and later pairs only
     * break ties, because the comparators are chained in list order.
     */
    public void sortRowsByColumns(DtRows rows, List<Pair<String, String>> columns) {
        if (rows == null || rows.getRows().size() <= 0) return;

        // First we find data types
        Map<String, DataType> types = new HashMap<>();
        Map<String, GnValue> rowWithMoreRecords = null;

        // The row with the most entries is used to learn each column's type, since some rows may
        // lack a column. On a tie in size, the earlier row is kept.
        for (Map<String, GnValue> row : rows.getRows()) {
            if (rowWithMoreRecords == null) {
                rowWithMoreRecords = row;
            }
            if (row.entrySet().size() > rowWithMoreRecords.entrySet().size()) {
                rowWithMoreRecords = row;
            }
        }

        for (Map.Entry<String, GnValue> entry : rowWithMoreRecords.entrySet()) {
            types.put(entry.getKey(), entry.getValue().getDatatype());
        }

        if(types.size() == 0) return;

        List<Comparator<Map<String, GnValue>>> comparators = new ArrayList<>();
        for (Pair<String, String> pair : columns) {
            String currentColumn = pair.getFirst().toString();
            // A column absent from that row gets a null type, matches no branch below, and adds no
            // comparator.
            DataType type = types.get(currentColumn);
            // An unknown order string gives null here, and that column adds no comparator.
            SortOrder sort = SortOrder.getEnumByValue(pair.getSecond().toString());
            if (sort == null) continue;
            if (type == DataType.TEXT) {
           comparators.add(dtRowsDtTextComparator(currentColumn, sort));
            } else if (type == DataType.NUMBER) {
                comparators.add(dtRowsDtNumberComparator(currentColumn, sort));
            } else if (type == DataType.DATETIME || type == DataType.DATE) {
                comparators.add(dtRowsDtDateComparator(currentColumn, sort));
            } else if (type == DataType.EMAIL) {
                comparators.add(dtRowsDtTextComparator(currentColumn, sort));
            } else if (type == DataType.ENUM) {
                comparators.add(dtRowsDtTextComparator(currentColumn, sort));
            } else if (type == DataType.POINTER) {

                GnValue sortingColumn = null;

                // Unlike sortRowsByColumn, this scans all rows for the first non-null pointer
                // value to decide between text and number.
                if (rows.getRows().size() > 0) {
                    for (Map<String, GnValue> row : rows.getRows()) {
                        if (row.get(currentColumn) != null && row.get(currentColumn).getValue() != null) {
                            sortingColumn = row.get(currentColumn);
                            break;
                        }
                    }
                    if (sortingColumn == null) {
                        Logger2.logGroup(Logger2.LogGroup.ACTION, TAG, "Skipping sort all values in sorting column are null");
                        // This returns from the whole method, so a single all-empty pointer column
                        // cancels the sort for every column, not just its own.
                        return;
                    }

                    if (sortingColumn.getValue(DtPointer.class).getObjectValue() instanceof String) {
                        comparators.add(dtRowsDtTextComparator(currentColumn, sort));
                    } else if (sortingColumn.getValue(DtPointer.class).getObjectValue() instanceof Number) {
                        comparators.add(dtRowsDtNumberComparator(currentColumn, sort));
                    }
                }
            }
        }

        Comparator<Map<String, GnValue>>[] arr = comparators.toArray(new Comparator[comparators.size()]);
        // Collections.sort is stable, so rows that every chained comparator calls equal keep their
        // previous relative order.
        Collections.sort(rows.getRows(), ComparatorUtils.chainedComparator(arr));
    }


    /**
     * Returns the string key for text-style sorting, or null when there is nothing to compare. For
     * email, only the first address is used, and an empty list gives null.
     */
    private String unwrapSortingColumnAsString(GnValue value) {
        try {
            switch (value.getDatatype()) {
                case EMAIL:
                    if (value.getValue() instanceof DtEmail) {
                        if (((DtEmail) value.getValue()).getEmails().size() > 0) {
                            return value.getValue(DtEmail.class).getEmails().get(0).getEmail();
                        }
                    }
                    return null;
                case POINTER:
                    DtPointer p = value.getValue(DtPointer.class);
                    return p.getValueAsString();
                case TEXT:
                    DtText text = value.getValue(DtText.class);
                    return text.getText();
                case ENUM:
                    return value.getValue(DtEnum.class).getCurrentLocalizedValue();
                default:
                    // Other types fall back to String.valueOf on the wrapped value, which turns a
                    // null value into the text "null".
                    return String.valueOf(value.getValue());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the numeric key as a Double, or null on failure.
     */
    private Double unwrapSortingColumnAsNumber(GnValue value) {
        try {
            switch (value.getDatatype()) {
                case POINTER:
                    if (value.getValue(DtPointer.class).getObjectValue() instanceof Integer) {
                        return ((Integer) value.getValue(DtPointer.class).getObjectValue()).doubleValue();
                    } else {
                        // Objects other than Integer and Double, such as a Long, fail this cast.
                        // The exception is caught below and gives null.
                        return (Double) value.getValue(DtPointer.class).getObjectValue();
                    }
                case NUMBER:
                    return value.getValue(DtNumber.class).getNumber();
                default:
                    return Double.parseDouble(value.getValue().toString());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the date key as a long, as stored by the date, datetime or time types.
     */
    private Long unwrapSortingColumnAsDate(GnValue value) {
        try {
            switch (value.getDatatype()) {
                case DATETIME:
                    return value.getValue(DtDateTime.class).getDateTime();
                case DATE:
                    return value.getValue(DtDate.class).getDate();
                case TIME:
                    return value.getValue(DtTime.class).getTime();
                case NUMBER:
                    // A number is truncated toward zero, so 3.9 becomes 3.
                    return (long) value.getValue(DtNumber.class).getNumber();
                default:
                    return Long.parseLong(value.getValue().toString());
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }

    /**
     * The Collator is built once per comparator from the application's locale code and reused for
     * every comparison. Comparisons therefore follow that language's ordering rules rather than
     * raw char values.
     */
    private Comparator<Map<String, GnValue>> dtRowsDtTextComparator(String column, SortOrder sort) {
        final Collator collator = Collator.getInstance(new Locale(ObrolioLauncherApplication.getLocaleCode()));

        return (left, right) -> {

            String s1 = null;
            // The column is found by scanning entries. A row without the column leaves s1 null,
            // the same as an empty cell.
            for (Map.Entry<String, GnValue> entry : left.entrySet()) {
                if (entry.getKey().equals(column)) {
                    s1 = unwrapSortingColumnAsString(entry.getValue());
                    break;
                }
            }
            String s2 = null;
            for (Map.Entry<String, GnValue> entry : right.entrySet()) {
                if (entry.getKey().equals(column)) {
                    s2 =  unwrapSortingColumnAsString(entry.getValue());
                    break;
                }
            }

            if (s1 == null && s2 == null) {
                return 0;
            }

            // In REGULAR order, null keys come before all strings. For example, the keys [null,
            // "b", "a"] sort as [null, "a", "b"].
            if (sort.equals(SortOrder.REGULAR)) {
                if (s1 == null && s2 != null) {
                    return -1;
                }
                if (s1 != null && s2 == null) {
                    return 1;
                }
                return collator.compare(s1, s2);
            } else if (sort.equals(SortOrder.REVERSE)) {
                if (s1 == null && s2 != null) {
                    return 1;
                }
                if (s1 != null && s2 == null) {
                    return -1;
                }
                return collator.compare(s2, s1);
            }

            return 1;
        };
    }

    /**
     * Date keys come from plain strings parsed as longs, or otherwise from
     * unwrapSortingColumnAsDate.
     */
    private Comparator<Map<String, GnValue>> dtRowsDtDateComparator(String column, SortOrder sort) {
        return (left, right) -> {
            Long s1 = null;

            for (Map.Entry<String, GnValue> entry : left.entrySet()) {
                if (!entry.getKey().equals(column)) {
                    continue;
                }
                // A null wrapped value breaks out early and leaves the key null, which is an empty
                // date.
                if (entry.getValue().getValue() == null) {
                    break;
                }

                if (entry.getValue().getValue() instanceof String) {
                    // This parse runs outside the unwrap helper's try block, so a non-numeric
                    // string throws out of the comparator.
                    s1 = Long.parseLong(entry.getValue().getValue().toString());
                } else {
                    s1 =  unwrapSortingColumnAsDate(entry.getValue());
                }
                break;
            }

            Long s2 = null;
            for (Map.Entry<String, GnValue> entry : right.entrySet()) {
                if (!entry.getKey().equals(column)) {
                    continue;
                }
                if (entry.getValue().getValue() == null) {
                    break;
                }

                if (entry.getValue().getValue() instanceof String) {
                    s2 = Long.parseLong(entry.getValue().getValue().toString());
                } else {
                    s2 =  unwrapSortingColumnAsDate(entry.getValue());
                }
                break;
            }

            if (s1 == null && s2 == null) {
                return 0;
            }

            if (sort.equals(SortOrder.REGULAR)) {
                // ObjectUtils.compare ranks null below any value, so empty dates come first in
                // REGULAR order. Swapping the arguments for REVERSE puts them last.
                return ObjectUtils.compare(s1, s2);
            } else if (sort.equals(SortOrder.REVERSE)) {
                return ObjectUtils.compare(s2, s1);
            }
            return 1;
        };
    }

    /**
     * Unlike the text and date comparators, there is no early return when both keys are null.
     * ObjectUtils.compare already returns 0 for two nulls.
     */
    private Comparator<Map<String, GnValue>> dtRowsDtNumberComparator(String column, SortOrder sort) {
        return (left, right) -> {

            Double s1 = null;
            for (Map.Entry<String, GnValue> entry : left.entrySet()) {
                if (entry.getKey().equals(column)) {
                    s1 = unwrapSortingColumnAsNumber(entry.getValue());
                    break;
                }
            }

            Double s2 = null;
            for (Map.Entry<String, GnValue> entry : right.entrySet()) {
                if (entry.getKey().equals(column)) {
                    s2 =  unwrapSortingColumnAsNumber(entry.getValue());
                    break;
                }
            }


            if (sort.equals(SortOrder.REGULAR)) {
                // Null ranks lowest here too. For example, the keys [2.0, null, 1.0] sort as
                // [null, 1.0, 2.0] in REGULAR order and [2.0, 1.0, null] in REVERSE order.
                return ObjectUtils.compare(s1, s2);
            } else if (sort.equals(SortOrder.REVERSE)) {
                return ObjectUtils.compare(s2, s1);
            }
            return 1;
        };

    }

    /**
     * This is the only single-type entry point that accepts null rows and returns quietly.
     */
    public void sortRowsByTextColumn(DtRows rows, SortOrder sort, String column) {
        if (rows != null && rows.getRows().size() > 0) {
            Collections.sort(rows.getRows(), dtRowsDtTextComparator(column,sort));
        }
    }

    /**
     * rows must be non-null here. Only an empty list is skipped.
     */
    public void sortRowsByDate(DtRows rows, SortOrder sort, String column) {
        if (rows.getRows().size() > 0) {
            Collections.sort(rows.getRows(), dtRowsDtDateComparator(column, sort));
        }
    }

    /**
     * rows must be non-null here as well, and an empty list is skipped.
     */
    public void sortRowsByNumber(DtRows rows, SortOrder sort, String column) {
        if (rows.getRows().size() > 0) {
            Collections.sort(rows.getRows(), dtRowsDtNumberComparator(column, sort));
        }
    }


}
