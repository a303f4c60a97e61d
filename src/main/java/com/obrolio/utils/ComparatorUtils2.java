/*
 * Decides whether two values satisfy a comparison chosen by a ComparatorType, either for on-screen
 * widgets or for stored GnValue objects. compareViews reduces text fields and date, date-time and
 * time pickers to strings, then hands them to compareStrings, which resolves the pattern symbol
 * through ComparatorType.fromSymbol and compares numerically when both strings are numeric.
 * compareValuesWithPattern first rejects a null comparator, a null first value and mismatched
 * datatypes, then switches on the comparator and, inside it, on the datatype, unwrapping each
 * payload with getValue(Class). Invalid input and unsupported combinations show an error dialog
 * through DialogHelper and return false; no state is kept between calls.
 */
package com.obrolio.utils;

import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtDate;
import com.obrolio.entities.datatypes.DtDateTime;
import com.obrolio.entities.datatypes.DtEnum;
import com.obrolio.entities.datatypes.DtGps;
import com.obrolio.entities.datatypes.DtNumber;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.entities.datatypes.DtStatus;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.entities.datatypes.DtTime;
import com.obrolio.entities.datatypes.DtWeekDay;
import com.obrolio.resources.ResourceManager;
import com.obrolio.storage.GnValue;
import com.obrolio.widgets.GnDateTimePicker;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.internal.TimePicker;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields; every method is static and depends only on its arguments and the resource
 * lookups it makes.
 */
public class ComparatorUtils2 {

	
	
	/**
	 * Public entry for widget comparison; the pattern is a ComparatorType symbol such as "=" or
	 * ">=", or null to ask for plain text equality of two text fields.
	 */
	public static boolean compareViews(View source,View target,String pattern) {
			return compareWidgets(source,target,pattern);
	}

	/**
	 * Tries each supported widget pair in turn: text fields, then DatePicker, then
	 * GnDateTimePicker, then TimePicker. A branch that does not return true falls through to the
	 * later checks, so the method ends with false. A mismatched pair, such as a DatePicker against
	 * a text field, matches no branch and gives false.
	 */
	private static boolean compareWidgets(View source,View target,String pattern) {
		// Either side may be a plain EditText or a GnEditText wrapper; both are reduced to an
		// EditText before comparison.
		if (((source instanceof EditText) || (source instanceof GnEditText))&&((target instanceof GnEditText) || (target instanceof EditText))) {
			EditText editTextSource;
			EditText editTextTarget;

			// EditText is checked first, so a view that passes that test is cast directly and
			// getEditText is used only for the wrapper.
			if (source instanceof EditText) {
				editTextSource = (EditText) source;
			}else {
				editTextSource = ((GnEditText)source).getEditText();
			}
			if (target instanceof EditText) {
				editTextTarget = (EditText) target;
			}else {
				editTextTarget = ((GnEditText)target).getEditText();
			}
				// With no pattern the texts must match exactly, including case; for example "Abc"
				// and "abc" give false here, although the "=" symbol in compareStrings would give
				// true.
				if (pattern == null && editTextSource.getText().toString().equals(editTextTarget.getText().toString())) {
					return true;
				} else if (pattern == null)
					return false;
				// With a pattern the text goes through compareStrings; a false result is not
				// returned yet but falls through to the picker checks, which do not apply to text
				// fields.
				if (compareStrings(editTextSource.getText().toString(), editTextTarget.getText().toString(), pattern)) {
					return true;
				}
			
		}
		if(source instanceof DatePicker && target instanceof DatePicker)
		{
			DatePicker datePickerSource=(DatePicker)source;
			DatePicker datePickerTarget=(DatePicker)target;
			// Both dates become millisecond timestamps so compareStrings can parse them as numbers
			// and apply ordering symbols like "<"; a null pattern makes compareStrings return
			// false.
			long sourceValue=dateToMillis(datePickerSource);
			long targetValue=dateToMillis(datePickerTarget);
			if(compareStrings(String.valueOf(sourceValue), String.valueOf(targetValue), pattern))
			{
				return true;
			}
		}
		if(source instanceof GnDateTimePicker && target instanceof GnDateTimePicker)
		{
			GnDateTimePicker dateTimePickerSource=(GnDateTimePicker)source;
			GnDateTimePicker dateTimePickerTarget=(GnDateTimePicker)target;
			// The picker's own long value is used as is, then turned into a string for
			// compareStrings.
			long sourceValue=dateTimePickerSource.getValue();
			long targetValue=dateTimePickerTarget.getValue();
			if(compareStrings(String.valueOf(sourceValue), String.valueOf(targetValue), pattern))
			{
				return true;
			}
		}
		if(source instanceof TimePicker && target instanceof TimePicker)
		{
			TimePicker timePickerSource=(TimePicker)source;
			TimePicker timePickerTarget=(TimePicker)target;
			// Only the time of day differs between the two results, since timeToMillis fixes the
			// date fields, so "<" orders by clock time.
			long sourceValue=timeToMillis(timePickerSource);
			long targetValue=timeToMillis(timePickerTarget);
			if(compareStrings(String.valueOf(sourceValue), String.valueOf(targetValue), pattern))
			{
				return true;
			}
		}
        return false;
    }
	
    /**
     * Convenience form with no pattern; a REGEX comparator called through it always ends in the
     * pattern-null dialog and false.
     */
    public static boolean compareValues(ComparatorType comparatorType, GnValue singlePointerValue, GnValue multiplePointerValue) {
        return compareValuesWithPattern(comparatorType, null, singlePointerValue, multiplePointerValue);
    }

    // an assignment on the second value may differ in datatype when checking IS_CONTAINED
    private static boolean isAssignmentContained(DataType singleDatatype, DataType multipleDatatype, ComparatorType comparatorType) {
        // The first datatype is not consulted; any first value passes this test when the second is
        // an ASSIGNMENT and the comparator is IS_CONTAINED, and the case body then accepts only a
        // POINTER first value.
        return multipleDatatype == DataType.ASSIGNMENT && comparatorType == ComparatorType.IS_CONTAINED;
    }

	/**
	 * The order of checks matters: a null comparator, a null first value or differing datatypes
	 * each show a dialog and return false before the switch, so every case body can read
	 * singlePointerValue.getDatatype() without a null test. The second value may be null; cases
	 * that need it return false quietly, while EMPTY, NOTEMPTY, STATUSTRUE, STATUSFALSE and REGEX
	 * do not read it for their result.
	 */
	public static boolean compareValuesWithPattern(ComparatorType comparatorType, String pattern, GnValue singlePointerValue, GnValue multiplePointerValue) {
		// Holds the TEXT emptiness test for NOTEMPTY, which breaks out of its inner switch and
		// negates the flag afterwards.
		boolean isEquals;
		if(comparatorType == null) {
			DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxComparatorUtilsComparatorNull"));
			return false;

		}
		if(singlePointerValue == null){
			DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxComparatorUtilsWidgetValueNull"));
			return false;

		}
		// The datatype check only runs when a second value exists; for example TEXT against NUMBER
		// with EQUALS stops here, while POINTER against ASSIGNMENT with IS_CONTAINED passes on.
		if(multiplePointerValue != null && singlePointerValue.getDatatype() != multiplePointerValue.getDatatype() && !isAssignmentContained(singlePointerValue.getDatatype(), multiplePointerValue.getDatatype(), comparatorType)) {
			DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxComparatorUtilsIdenticalDatatypes"));
			return false;
		}
		switch (comparatorType) {
		case EMPTY:
			// A missing payload counts as empty for every datatype.
			if(singlePointerValue == null || singlePointerValue.getValue() == null) {
				return true;
			}
			// Only TEXT has an extra rule: a present but zero-length string is also empty, while a
			// whitespace string such as " " is not.
			switch (singlePointerValue.getDatatype()){
			case TEXT:
				try {
					DtText currentText = singlePointerValue.getValue(DtText.class);
					return currentText.getText().equals("");
				} catch (Exception e) {
					// Any exception from unwrapping or reading the text is printed and gives
					// false.
					e.printStackTrace();
					return false;
				}
			default:
				// The payload is already known to be non-null here, so non-TEXT values yield
				// false.
				return singlePointerValue.getValue() == null;
			}
		case NOTEMPTY:
			// Mirrors EMPTY: a missing payload is never reported as not empty.
			if (singlePointerValue == null || singlePointerValue.getValue() == null) {
				return false;
			}
			switch (singlePointerValue.getDatatype()){
			case TEXT:
				try {
					DtText currentText = singlePointerValue.getValue(DtText.class);
					isEquals = currentText.getText().equals("");
					// This break leaves only the inner switch and reaches the negation below; for
					// example text "" sets isEquals to true, so NOTEMPTY returns false.
					break;
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			default:
				// The payload is non-null by this point, so non-TEXT values give true.
				return singlePointerValue.getValue() != null;
			}
			return !isEquals;
		case EQUALS:
            // With no second value there is nothing to compare against, so EQUALS is false without
            // a dialog.
            if (multiplePointerValue == null) {
                doNothing();
                return false;
            }
			if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() != null) {
				return false;
			}
			// Two missing payloads count as equal.
			if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() == null) {
				return true;
			}
            if (singlePointerValue.getValue() != null && multiplePointerValue.getValue() != null) {
                // Each datatype compares its own field: text, pointer ids and enum keys with
                // equals, numbers and date or time values with ==, and GPS only when both latitude
                // and longitude match.
                switch (singlePointerValue.getDatatype()) {
                    case TEXT:
                        return singlePointerValue.getValue(DtText.class).getText().equals(multiplePointerValue.getValue(DtText.class).getText());
                    case NUMBER:
                        return singlePointerValue.getValue(DtNumber.class).getNumber() == multiplePointerValue.getValue(DtNumber.class).getNumber();
                    case DATE:
                        return singlePointerValue.getValue(DtDate.class).getDate() == multiplePointerValue.getValue(DtDate.class).getDate();
                    case DATETIME:
                        return singlePointerValue.getValue(DtDateTime.class).getDateTime() == multiplePointerValue.getValue(DtDateTime.class).getDateTime();
                    case TIME:
                        return singlePointerValue.getValue(DtTime.class).getTime() == multiplePointerValue.getValue(DtTime.class).getTime();
                    case POINTER:
                        return singlePointerValue.getValue(DtPointer.class).getId().equals(multiplePointerValue.getValue(DtPointer.class).getId());
                    case GPS:
                        return singlePointerValue.getValue(DtGps.class).getLatitude() == multiplePointerValue.getValue(DtGps.class).getLatitude()
                                && singlePointerValue.getValue(DtGps.class).getLongitude() == multiplePointerValue.getValue(DtGps.class).getLongitude();
                    case ENUM:
                        return singlePointerValue.getValue(DtEnum.class).getCurrentKey().equals(multiplePointerValue.getValue(DtEnum.class).getCurrentKey());

                    // Other datatypes, such as STATUS or WEEKDAY, show the unsupported-comparison
                    // dialog naming both datatypes.
                    default:
                        reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                        return false;
                }
            }
            // Reached only when the first payload is set and the second is missing, which counts
            // as unequal.
            return false;
		case NOT_EQUALS:
            // NOT_EQUALS mirrors EQUALS, except that a missing second value object still returns
            // false rather than true.
            if (multiplePointerValue == null) {
                doNothing();
                return false;
            }
            // One missing payload against a present one counts as a difference.
            if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() != null) {
                return true;
            }
            if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() == null) {
                return false;
            }
            if (singlePointerValue.getValue() != null && multiplePointerValue.getValue() != null) {
                // Same per-datatype fields as EQUALS, negated; GPS values differ when either
                // coordinate differs.
                switch (singlePointerValue.getDatatype()) {
                    case TEXT:
                        return !singlePointerValue.getValue(DtText.class).getText().equals(multiplePointerValue.getValue(DtText.class).getText());
                    case NUMBER:
                        return singlePointerValue.getValue(DtNumber.class).getNumber() != multiplePointerValue.getValue(DtNumber.class).getNumber();
                    case DATE:
                        return singlePointerValue.getValue(DtDate.class).getDate() != multiplePointerValue.getValue(DtDate.class).getDate();
                    case DATETIME:
                        return singlePointerValue.getValue(DtDateTime.class).getDateTime() != multiplePointerValue.getValue(DtDateTime.class).getDateTime();
                    case TIME:
                        return singlePointerValue.getValue(DtTime.class).getTime() != multiplePointerValue.getValue(DtTime.class).getTime();
                    case POINTER:
                        return !singlePointerValue.getValue(DtPointer.class).getId().equals(multiplePointerValue.getValue(DtPointer.class).getId());
                    case GPS:
                        return singlePointerValue.getValue(DtGps.class).getLatitude() != multiplePointerValue.getValue(DtGps.class).getLatitude()
                                || singlePointerValue.getValue(DtGps.class).getLongitude() != multiplePointerValue.getValue(DtGps.class).getLongitude();
                    case ENUM:
                        return !singlePointerValue.getValue(DtEnum.class).getCurrentKey().equals(multiplePointerValue.getValue(DtEnum.class).getCurrentKey());

                    default:
                        reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                        return false;
                }
            }
            // Reached only when the first payload is set and the second is missing, which counts
            // as a difference.
            return true;
		case SMALLER_THAN:
            // Ordering needs both payloads; if either is missing the result is false, so a missing
            // value is neither smaller nor larger than anything.
            if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
                doNothing();
                return false;
            }
            // Only NUMBER, DATE, DATETIME and TIME have an order here; TEXT and the rest go to the
            // unsupported dialog.
            switch (singlePointerValue.getDatatype()) {
                case NUMBER:
                    return singlePointerValue.getValue(DtNumber.class).getNumber() < multiplePointerValue.getValue(DtNumber.class).getNumber();
                case DATE:
                    return singlePointerValue.getValue(DtDate.class).getDate() < multiplePointerValue.getValue(DtDate.class).getDate();
                case DATETIME:
                    return singlePointerValue.getValue(DtDateTime.class).getDateTime() < multiplePointerValue.getValue(DtDateTime.class).getDateTime();
                case TIME:
                    return singlePointerValue.getValue(DtTime.class).getTime() < multiplePointerValue.getValue(DtTime.class).getTime();
                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }

		case GREATER_THAN:
            // Same null handling and supported datatypes as SMALLER_THAN.
            if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
                doNothing();
                return false;
            }
            switch (singlePointerValue.getDatatype()) {
                case NUMBER:
                    return singlePointerValue.getValue(DtNumber.class).getNumber() > multiplePointerValue.getValue(DtNumber.class).getNumber();
                case DATE:
                    return singlePointerValue.getValue(DtDate.class).getDate() > multiplePointerValue.getValue(DtDate.class).getDate();
                case DATETIME:
                    return singlePointerValue.getValue(DtDateTime.class).getDateTime() > multiplePointerValue.getValue(DtDateTime.class).getDateTime();
                case TIME:
                    return singlePointerValue.getValue(DtTime.class).getTime() > multiplePointerValue.getValue(DtTime.class).getTime();
                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }
		case GREATER_OR_EQUAL:
			// Same null handling as the other ordering cases; equal values such as 5 and 5 give
			// true here but false for GREATER_THAN.
			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}

            switch (singlePointerValue.getDatatype()) {
                case NUMBER:
                    return singlePointerValue.getValue(DtNumber.class).getNumber() >= multiplePointerValue.getValue(DtNumber.class).getNumber();
                case DATE:
                    return singlePointerValue.getValue(DtDate.class).getDate() >= multiplePointerValue.getValue(DtDate.class).getDate();
                case DATETIME:
                    return singlePointerValue.getValue(DtDateTime.class).getDateTime() >= multiplePointerValue.getValue(DtDateTime.class).getDateTime();
                case TIME:
                    return singlePointerValue.getValue(DtTime.class).getTime() >= multiplePointerValue.getValue(DtTime.class).getTime();
                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }
		case SMALLER_OR_EQUAL:

			// The first value is the left operand, so 3 against 5 gives true and 5 against 3 gives
			// false.
			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}

            switch (singlePointerValue.getDatatype()) {
                case NUMBER:
                    return singlePointerValue.getValue(DtNumber.class).getNumber() <= multiplePointerValue.getValue(DtNumber.class).getNumber();
                case DATE:
                    return singlePointerValue.getValue(DtDate.class).getDate() <= multiplePointerValue.getValue(DtDate.class).getDate();
                case DATETIME:
                    return singlePointerValue.getValue(DtDateTime.class).getDateTime() <= multiplePointerValue.getValue(DtDateTime.class).getDateTime();
                case TIME:
                    return singlePointerValue.getValue(DtTime.class).getTime() <= multiplePointerValue.getValue(DtTime.class).getTime();
                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }
		case CASE_EQUALS:
            // Like EQUALS, but only TEXT is supported, compared with equalsIgnoreCase.
            if (multiplePointerValue == null) {
                doNothing();
                return false;
            }
            if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() != null) {
                return false;
            }
            if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() == null) {
                return true;
            }
            if (singlePointerValue.getValue() != null && multiplePointerValue.getValue() != null) {
                switch (singlePointerValue.getDatatype()) {
                    case TEXT:
                        // For example "Berlin" and "BERLIN" give true.
                        return singlePointerValue.getValue(DtText.class).getText().equalsIgnoreCase(multiplePointerValue.getValue(DtText.class).getText());
                    default:
                        reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                        return false;
                }
            }
            return false;
		// The TEXT result is the negation of CASE_EQUALS, but a set first payload against a
		// missing second one returns false, unlike NOT_EQUALS.
		case CASE_NOT_EQUALS:
			if (multiplePointerValue == null) {
				doNothing();
				return false;
			}
			if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() != null) {
				return true;
			}
			if (singlePointerValue.getValue() == null && multiplePointerValue.getValue() == null) {
				return false;
			}
            if (singlePointerValue.getValue() != null && multiplePointerValue.getValue() != null) {
                switch (singlePointerValue.getDatatype()) {
                    case TEXT:
                        return !singlePointerValue.getValue(DtText.class).getText().equalsIgnoreCase(multiplePointerValue.getValue(DtText.class).getText());
                    default:
                        reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                        return false;
                }
            }
            return false;
		case STATUSTRUE:
            // A missing status counts as satisfying both STATUSTRUE and STATUSFALSE.
            if (singlePointerValue == null || singlePointerValue.getValue() == null) {
                doNothing();
                return true;
            }
            // Only STATUS payloads carry a boolean; other datatypes go to the two-value dialog,
            // which reads the second value's datatype.
            switch (singlePointerValue.getDatatype()) {
                case STATUS:
                    return singlePointerValue.getValue(DtStatus.class).getStatus();
                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }
		case STATUSFALSE:
            // Same rule as STATUSTRUE: no value gives true.
            if (singlePointerValue == null || singlePointerValue.getValue() == null) {
                doNothing();
                return true;
            }
            switch (singlePointerValue.getDatatype()) {
                case STATUS:
                    return !singlePointerValue.getValue(DtStatus.class).getStatus();
                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }


		case REGEX:

			// REGEX is the only case here that uses the pattern argument; without it an error
			// dialog is shown.
			if (pattern == null) {
				DialogHelper.showErrorDialog(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxComparatorRegexPatternNull"));
				return false;
			}
			// A missing payload never matches.
			if (singlePointerValue.getValue() == null) {
				return false;
			}

            switch (singlePointerValue.getDatatype()) {
                case TEXT:
                    return StringUtils2.matchesRegex(pattern, singlePointerValue.getValue(DtText.class).getText());
                case NUMBER:
                    // Numbers are matched against their String.valueOf form, so the pattern must
                    // match that exact text.
                    return StringUtils2.matchesRegex(pattern, String.valueOf(singlePointerValue.getValue(DtNumber.class).getNumber()));
                default:
                    // Uses the single-value report, since REGEX has no second value.
                    reportUnsupportedComparison(comparatorType, pattern, singlePointerValue);
                    return false;
            }
		case CONTAINS:

			// Both payloads are needed; TEXT checks for a substring and WEEKDAY checks set
			// inclusion.
			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}

            switch (singlePointerValue.getDatatype()) {
                case TEXT:
                    // Case-sensitive: "Hello" contains "ell" but not "ELL". An empty second text
                    // is contained in every string.
                    return singlePointerValue.getValue(DtText.class).getText().contains(multiplePointerValue.getValue(DtText.class).getText());
                case WEEKDAY:
                    // This set holds the first value's weekdays; the result is true when it
                    // includes every day of the second value, so three days against two of them
                    // gives true, and an empty second set is always contained.
                    Set<DtWeekDay.WeekDays> multipleValues = singlePointerValue.getValue(DtWeekDay.class).getWeekdays();
                    Set<DtWeekDay.WeekDays> toContain = multiplePointerValue.getValue(DtWeekDay.class).getWeekdays();
                    return multipleValues.containsAll(toContain);
                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }
		case CASE_CONTAINS:
			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}
			switch (singlePointerValue.getDatatype()){
				case TEXT:
					// Both texts are upper-cased with the default locale before the substring
					// test, so "Hello" contains "ell" and "ELL" alike.
					return singlePointerValue.getValue(DtText.class).getText().toUpperCase().contains(multiplePointerValue.getValue(DtText.class).getText().toUpperCase());
				default:
					reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
					return false;
			}
		case STARTS_WITH:

			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}
			switch (singlePointerValue.getDatatype()){
				case TEXT:
					// Case-sensitive prefix test: "Report" starts with "Rep" but not with "rep".
					return singlePointerValue.getValue(DtText.class).getText().startsWith(multiplePointerValue.getValue(DtText.class).getText());
				default:
					reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
					return false;
			}
		case CASE_STARTS_WITH:
			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}
			switch (singlePointerValue.getDatatype()){
				case TEXT:
					// Upper-casing both sides makes "Report" start with "rep".
					return singlePointerValue.getValue(DtText.class).getText().toUpperCase().startsWith(multiplePointerValue.getValue(DtText.class).getText().toUpperCase());
				default:
					reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
					return false;
			}
		case ENDS_WITH:
			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}
			switch (singlePointerValue.getDatatype()){
				case TEXT:
					// Case-sensitive suffix test on the first text.
					return singlePointerValue.getValue(DtText.class).getText().endsWith(multiplePointerValue.getValue(DtText.class).getText());
				default:
					reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
					return false;
			}
		case CASE_ENDS_WITH:
			if (singlePointerValue == null || singlePointerValue.getValue() == null || multiplePointerValue == null || multiplePointerValue.getValue() == null) {
				doNothing();
				return false;
			}
			switch (singlePointerValue.getDatatype()){
				case TEXT:
					// Case-insensitive suffix test: "file.PDF" ends with ".pdf".
					return singlePointerValue.getValue(DtText.class).getText().toUpperCase().endsWith(multiplePointerValue.getValue(DtText.class).getText().toUpperCase());
				default:
					reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
					return false;
			}
        case IS_CONTAINED:
            // IS_CONTAINED dispatches on the second value's datatype, since that value is the
            // container and may differ in type from the first, as the check before the switch
            // allows.
            if (multiplePointerValue == null || multiplePointerValue.getValue() == null) {
                doNothing();
                return false;
            }
            if (singlePointerValue.getValue() == null) {
                return false;
            }
            switch (multiplePointerValue.getDatatype()) {
                case ASSIGNMENT:
                    switch (singlePointerValue.getDatatype()) {
                        case POINTER:
                            DtAssignment multipleAssignment = multiplePointerValue.getValue(DtAssignment.class);
                            // Each assignment entry is a map expected to hold "id" and "name"; a
                            // match needs both the pointer's id and its string value, so an entry
                            // with the right id but another name does not count.
                            for (HashMap hashMap : multipleAssignment) {
                                if (hashMap.get("id").equals(singlePointerValue.getValue(DtPointer.class).getId()) &&
                                        hashMap.get("name").equals(singlePointerValue.getValue(DtPointer.class).getValueAsString())) {
                                    return true;
                                }
                            }
                            // No entry matched both fields; an empty assignment also ends here.
                            return false;
                        default:
                            reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                            return false;
                    }

                default:
                    reportUnsupportedTwoValues(comparatorType, singlePointerValue, multiplePointerValue);
                    return false;
            }


		default:
			// Reached by the comparator types without a case above: EQUALSALT, NOTEQUALSALT,
			// EQUAL_LENGTH and EQUAL_LENGTH_WIDGETS.
			reportUnsupportedComparison(comparatorType, pattern, singlePointerValue);
			return false;
		}


    }

    private static void reportUnsupportedComparison(ComparatorType comparatorType, String pattern, GnValue value) {
        // The resource template receives the comparator name, the pattern and the datatype as its
        // three arguments; a null pattern is formatted as the text "null".
        String errorMsg = String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxComparatorNotSupportedComparison"), comparatorType.toString(), pattern, value.getDatatype());


        DialogHelper.showErrorDialog(errorMsg);
    }

    private static void reportUnsupportedTwoValues(ComparatorType comparatorType, GnValue value1, GnValue value2) {
        // Same as the single-value report, with both datatypes as the second and third arguments;
        // both values must be non-null for getDatatype to be read.
        String errorMsg = String.format(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxComparatorNotSupportedComparisonTwo"), comparatorType.toString(), value1.getDatatype(), value2.getDatatype());

        DialogHelper.showErrorDialog(errorMsg);
    }

	/**
	 * Compares two strings using a ComparatorType symbol; null inputs, an unknown symbol, REGEX
	 * and any type without a branch return false. The numeric branches need both strings accepted
	 * by NumberUtils2.isNumeric.
	 */
	public static boolean compareStrings(String source,String target,String pattern) {

		//widgets not selected
		if (source == null || target == null || pattern == null) {
			return false;
		} 
		
		// Symbols are matched exactly, so "=" gives EQUALS and "equals" gives EQUALSALT, which
		// share one branch below.
		final ComparatorType type = ComparatorType.fromSymbol(pattern);
		
		if (type==null) {
			return false;
		}
			// Commas become dots so decimal commas parse; "1,5" and "1.50" both read as 1.5 and
			// are equal under "=" when isNumeric accepts them. The replacement also applies to
			// plain text, so "a,b" equals "a.b" under "=".
			String targetStringNotSpace=target.replace(",", ".");
			String sourceStringNotSpace=source.replace(",", ".");
			switch (type) {
			
			case CONTAINS:
				// CONTAINS here ignores case, unlike the CONTAINS case for stored values.
				if(sourceStringNotSpace.toLowerCase().contains(targetStringNotSpace.toLowerCase()))	{
					return true;
				}
				break;											
			// NOTEQUALSALT compares numbers by value and other text ignoring case, so "ABC" and
			// "abc" do not count as unequal.
			case NOTEQUALSALT:
				if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
					if (!Double.valueOf(sourceStringNotSpace).equals(Double.valueOf(targetStringNotSpace))) {
						return true;
					}else {
						return false;
					}
				}else {
					if (!sourceStringNotSpace.toLowerCase().equals(targetStringNotSpace.toLowerCase())) {
						return true;
					}else {
						return false;
					}
				}
			case NOT_EQUALS:
				// NOT_EQUALS ("!") only decides for numbers; any pair with a non-numeric string
				// returns false.
				if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
					if (!Double.valueOf(sourceStringNotSpace).equals(Double.valueOf(targetStringNotSpace))) {
						return true;
					}else {
						return false;
					}
				}else {
					return false;
				}

			case EQUALS:
			case EQUALSALT:

				// For numbers, "10" and "10.0" are equal; otherwise the text is compared ignoring
				// case.
				if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
					if (Double.valueOf(sourceStringNotSpace).equals(Double.valueOf(targetStringNotSpace))) {
						return true;
					}else {
						return false;
					}
				}else {
					if (sourceStringNotSpace.toLowerCase().equals(targetStringNotSpace.toLowerCase())) {
						return true;
					}else {
						return false;
					}

				}

			case CASE_EQUALS:

				// Numbers compare by value as in EQUALS, but non-numeric text must match case
				// exactly, so "Abc" and "abc" are unequal.
				if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
					if (Double.valueOf(sourceStringNotSpace).doubleValue() == Double.valueOf(targetStringNotSpace).doubleValue()) {
						return true;
					}else {
						return false;
					}
				}else {
					if (sourceStringNotSpace.equals(targetStringNotSpace)) {
						return true;
					}else {
						return false;
					}
				}

		case GREATER_THAN:
			// Each ordering symbol requires both strings to be numeric; "10" > "9" is true by
			// value, while text such as "b" > "a" gives false.
			if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
				if (Double.valueOf(sourceStringNotSpace) > Double.valueOf(targetStringNotSpace)) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		case GREATER_OR_EQUAL:
			if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
				if (Double.valueOf(sourceStringNotSpace) >= Double.valueOf(targetStringNotSpace)) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		case SMALLER_THAN:
			if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
				if (Double.valueOf(sourceStringNotSpace) < Double.valueOf(targetStringNotSpace)) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		case SMALLER_OR_EQUAL:
			if (NumberUtils2.isNumeric(sourceStringNotSpace) && NumberUtils2.isNumeric(targetStringNotSpace)) {
				if (Double.valueOf(sourceStringNotSpace) <= Double.valueOf(targetStringNotSpace)) {
					return true;
				}else {
					return false;
				}
			}else {
				return false;
			}
		// REGEX and types without a branch here, such as the status or length symbols, fall
		// through to false.
		case REGEX:
			break;
		default:
			break;
			}

				return false;
	}
	
	private static long dateToMillis(DatePicker datePicker)
	{
		// Starts from a calendar set to the current moment; DatePicker months are zero-based like
		// Calendar.MONTH, so the month is passed unchanged.
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.YEAR, datePicker.getYear());
		calendar.set(Calendar.MONTH, datePicker.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
		// Clearing the time fields makes two pickers that show the same date, converted in the
		// same call, yield the same value.
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTimeInMillis();
	}


	private static long timeToMillis(TimePicker timePicker)
	{
		// The date fields are set to the same constants on every call, so results from two pickers
		// differ only by hour, minute and second; the number is used only for comparison in
		// compareWidgets.
		Calendar calendar=Calendar.getInstance();
		calendar.set(Calendar.YEAR, 0);
		calendar.set(Calendar.MONTH, 0);
		calendar.set(Calendar.DAY_OF_MONTH, 0);
		calendar.set(Calendar.HOUR, timePicker.getCurrentHour());
		calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
		calendar.set(Calendar.SECOND, timePicker.getCurrentSeconds());
		calendar.set(Calendar.MILLISECOND,0);
		return calendar.getTimeInMillis();
	}
	
	
	/**
	 * Has no effect; each branch that calls it returns right after.
	 */
	private static void doNothing() {
		
	}
	


	
	/**
	 * Each constant carries the symbol that compareStrings and fromSymbol look up;
	 * compareValuesWithPattern switches on the constant itself.
	 */
	public enum ComparatorType
	{
	    EMPTY("empty"), NOTEMPTY("notempty"), EQUALS("="), NOT_EQUALS("!"), CASE_EQUALS("c="), CASE_NOT_EQUALS("c!"), GREATER_THAN(">"),
		GREATER_OR_EQUAL(">="), SMALLER_THAN("<"), SMALLER_OR_EQUAL("<="), REGEX("regex"), STATUSTRUE("true"), STATUSFALSE("false"), CONTAINS("contains"), CASE_CONTAINS("caseIgnoreContains"),
		EQUALSALT("equals"), NOTEQUALSALT("notequals"),STARTS_WITH("startsWith"), CASE_STARTS_WITH("caseIgnoreStartsWith"), ENDS_WITH("endsWith"), CASE_ENDS_WITH("caseIgnoreEndsWith"),
		/**
		 * The two length types share one message key in the map below.
		 */
		EQUAL_LENGTH_WIDGETS("equalLengthWidgets"),EQUAL_LENGTH("equalLength"),
        IS_CONTAINED("isContained");

		/**
		 * Text form used to select this type from a pattern string; matching is case-sensitive.
		 */
		private final String	symbol;


        /**
         * Message resource keys per type; EQUALSALT, NOTEQUALSALT and IS_CONTAINED have no entry.
         */
        private static final Map<ComparatorType, String> messageKeys;
        // Dieser macht die übergebene Map unveränderbar, das heißt, diese Map kann anschließend nicht mehr modifiziert werden.
        static {
            Map<ComparatorType, String> tempMap = new HashMap<ComparatorType, String>();
            tempMap.put(EMPTY, "@string/$msgBoxComparatorValueComparatorEmpty");
            tempMap.put(NOTEMPTY, "@string/$msgBoxComparatorValueComparatorNotEmpty");
            tempMap.put(EQUALS, "@string/$msgBoxComparatorValueComparatorEquals");
            tempMap.put(NOT_EQUALS, "@string/$msgBoxComparatorValueComparatorNotEquals");
            tempMap.put(CASE_EQUALS, "@string/$msgBoxComparatorValueComparatorCaseEquals");
            tempMap.put(CASE_NOT_EQUALS, "@string/$msgBoxComparatorValueComparatorCaseNotEquals");
            tempMap.put(GREATER_THAN, "@string/$msgBoxComparatorValueComparatorGreater");
            tempMap.put(GREATER_OR_EQUAL, "@string/$msgBoxComparatorValueComparatorGreaterOrEqual");
            tempMap.put(SMALLER_THAN, "@string/$msgBoxComparatorValueComparatorSmallerThan");
            tempMap.put(SMALLER_OR_EQUAL, "@string/$msgBoxComparatorValueComparatorSmallerOrEqual");
            tempMap.put(REGEX, "@string/$msgBoxComparatorValueComparatorRegex");
            tempMap.put(STATUSTRUE, "@string/$msgBoxComparatorValueComparatorStatusTrue");
            tempMap.put(STATUSFALSE, "@string/$msgBoxComparatorValueComparatorStatusFalse");
            tempMap.put(CONTAINS, "@string/$msgBoxComparatorValueComparatorContains");
            tempMap.put(STARTS_WITH, "@string/$msgBoxComparatorValueComparatorStartsWith");
            tempMap.put(ENDS_WITH, "@string/$msgBoxComparatorValueComparatorEndsWith");
            tempMap.put(EQUAL_LENGTH_WIDGETS, "@string/$msgBoxComparatorValueComparatorEqualLength");
            tempMap.put(EQUAL_LENGTH, "@string/$msgBoxComparatorValueComparatorEqualLength");
            tempMap.put(CASE_CONTAINS, "@string/$msgBoxComparatorValueComparatorCaseContains");
            tempMap.put(CASE_STARTS_WITH, "@string/$msgBoxComparatorValueComparatorCaseStartsWith");
            tempMap.put(CASE_ENDS_WITH, "@string/$msgBoxComparatorValueComparatorCaseEndsWith");
            messageKeys = Collections.unmodifiableMap(tempMap);
        }
        
		ComparatorType(String symbol) {
			this.symbol = symbol;
		}
        
        public static String getMessageKey(ComparatorType comparatorType) {
            // Returns null for a type without a message entry, such as IS_CONTAINED.
            return messageKeys.get(comparatorType);
        }
		
		public String getSymbol()
		{
			return symbol;
		}
		
		public static ComparatorType fromSymbol(String symbol)
		{
			// Linear scan over all constants in declaration order; the first exact match wins, and
			// an unknown or null symbol returns null, which compareStrings turns into false.
			for (ComparatorType type : ComparatorType.values())
			{
				if (type.getSymbol().equals(symbol))
				{
					return type;
				}
			}
			
			return null;
		}
	}
	

}
