package com.talrovik.ag.storage.api.validation;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.StorageException.ErrorType;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;

import java.nio.CharBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formatting and rounding helpers for decimal columns. Each formatting path calls
 * requireExactStrategy, but strategy is fixed to DoesNotExceed, so those paths throw
 * UnsupportedPreparationException.
 */
public class DecimalFormatting {

    /** Logger used for this class. */
    protected static final Logger log = LoggerFactory.getLogger(DecimalFormatting.class);
    public static final DecimalPlaceStrategy strategy = DecimalPlaceStrategy.DoesNotExceed;

    /**
     * @return whether the current rendering strategy is to show the exact number of decimal places
     */
    public static boolean isExactStrategy() {
        return strategy.equals(DecimalPlaceStrategy.Exact);
    }

    /**
     * Formats the give Double value according to the given field according to the the presets of the StorageSystem.
     * 
     * @param table
     *            The table to which the Column belongs
     * @param field
     *            The id of the Column being used
     * @param doubleValue
     *            The Double intance to be converted
     * @return The formatted String; throws {@link UnsupportedPreparationException} if
     *         {@link #isExactStrategy()} is false
     */
    public static Object formatValue(Table table, String field, Double doubleValue) {
        requireExactStrategy();
        if (table == null) {
            if (doubleValue == null) {
                // Without a table the column settings cannot be looked up, so a null value becomes
                // an empty string and any other value uses Double.toString.
                return "";
            } else {
                return doubleValue.toString();
            }
        } else {
            return formatDecimalForField(table, field, doubleValue);
        }
    }

    private static String formatDecimalForField(Table table, String field, Double doubleValue) {
        requireExactStrategy();
        DecimalFormat format = formatterForField(table, field);
        return formatDecimalString(doubleValue, format);
    }

    private static void requireExactStrategy() {
        if (!isExactStrategy()) {
            throw new UnsupportedPreparationException();
        }
    }

    /**
     * Looks up the {@link Column} of the given field in the table and returns its DecimalFormat,
     * created according to the column's <code>decimalPlaces</code> setting.
     * 
     * @param table
     *            The table to which the Column belongs
     * @param field
     *            The id of the Column being used
     * @return The DecimalFormat instance used to format the decimal
     */
    public static DecimalFormat formatterForField(Table table, String field) {
        Column column = table.getColumnByFieldName(field);
        return formatterForColumn(column);
    }

    /**
     * 
     * Returns the DecimalFormat associated with the given Column.
     * 
     * @param column
     *            The Column for which the DecimalFormat is sought
     * @return The DecimalFormat instance according to the <code>decimalPlaces</code> setting, or null if it is not set
     */
    public static DecimalFormat formatterForColumn(Column column) {
        Object decimalPlaceLimit = column.getSettings().get("decimalPlaces");
        if (decimalPlaceLimit != null) {
            // A decimalPlaces setting that is not a Number throws ClassCastException here.
            return createFormatter((Number) decimalPlaceLimit);
        } else {
            return null;
        }
    }

    /**
     * Creates a {@link DecimalFormat} instance according to the given value
     * 
     * @param decimalPlaceLimit The number of decimal places
     * @return The new {@link DecimalFormat} instance
     */
    public static DecimalFormat createFormatter(Number decimalPlaceLimit) {
        // The number instance comes from the default locale, so both grouping and the decimal
        // separator depend on that locale.
        NumberFormat numberInstance = DecimalFormat.getNumberInstance();
        DecimalFormat format = (DecimalFormat) numberInstance;

	int value = decimalPlaceLimit.intValue();
	// Setting the minimum and maximum to the same value fixes the number of fraction digits
	// exactly. For example, a limit of 2 formats 1.5 as "1.50".
	format.setMinimumFractionDigits(value);
        format.setMaximumFractionDigits(value);
        return format;
    }

    /**
     * Creates a String representation of the given double precision float, only when
     * {@link #strategy} equals {@link DecimalPlaceStrategy#Exact}.
     * 
     * @param doubleValue
     *            The value that should be formatted
     * @param format
     *            The DecimalFormat that is to be used
     * @return A String representation of the rounded value, or a zero string if the given value is null
     */
    private static String formatDecimalString(Double doubleValue, DecimalFormat format) {
        requireExactStrategy();
        String newDecimalValue = null;
        Number newNumber = roundToFormat(doubleValue, format);
        if (newNumber == null) {
            if (format == null) {
                // With no format and no value the result is "0.0". With a format it is zero padded
                // to the format's places, for example "0.00" for 2 places.
                newDecimalValue = "0.0";
            } else {
                int decimalPlaces = format.getMinimumFractionDigits();
                String zeroString = "0";
                char paddingChar = '0';
                newDecimalValue = padWithChar(zeroString, decimalPlaces, paddingChar);
            }
        } else {
            // The result comes from Number.toString, so trailing zeros are lost: a value of 1.5
            // rounded to 2 places gives "1.5", not "1.50".
            newDecimalValue = newNumber.toString();
        }
        return newDecimalValue;
    }

    /**
     * Returns a rounded version of the given {@link Double} value, if possible using the given {@link DecimalFormat}
     * 
     * @param doubleValue
     *            The value to be rounded
     * @param format
     *            The Format definition against which the rounding is to be performed
     * @return A rounded version of the Function's input parameter of type Double
     */
    public static Number roundToFormat(Double doubleValue, DecimalFormat format) {
        if (doubleValue == null) {
            return null;
        }
        if (format != null) {
            int decimalPlaces = format.getMinimumFractionDigits();
            String forParsing = Double.toString(doubleValue);
            Number newNumber;
            String newDecimalValue = null;
            int decimalPlaceDifference = -1;
            int storedDecimalPlaces = -1;
            try {
                // Double.toString may use exponent notation, such as "1.0E-5". In that case the
                // count comes from "0E-5" after the point, which is not the real fraction length.
                storedDecimalPlaces = countDecimalPlaces(decimalPlaces, doubleValue, forParsing);
                decimalPlaceDifference = decimalPlaces - storedDecimalPlaces;
                if (decimalPlaceDifference > 0 && forParsing.indexOf('E') < 0) {
                    char paddingChar = '0';
                    // A freshly allocated CharBuffer holds NUL characters, so replacing '\0'
                    // produces a run of zeros. For example, "1.5" with 3 places becomes "1.500".
                    String padding = CharBuffer.allocate(decimalPlaceDifference).toString();
                    String replace = padding.replace('\0', paddingChar);
                    newDecimalValue = forParsing + replace;
                } else {
                    newDecimalValue = forParsing;
                }
                try {
                    // The padded string comes from Double.toString, so it is parsed with a copy of
                    // the format that uses locale-independent symbols.
                    DecimalFormat parser = (DecimalFormat) format.clone();
                    parser.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.ROOT));
                    newNumber = parseRounded(parser, newDecimalValue);
                } catch (ParseException e1) {
                    log.error(e1.getMessage());
                    newNumber = doubleValue;
                }
            } catch (StorageException e) {
                // decimal places could not be counted, keep the original value
                newNumber = doubleValue;
            }
            return newNumber;
        }
        return doubleValue;
    }

    /**
     * Appends a decimal point followed by <code>count</code> copies of the given character to the text.
     *
     * @param text  The text which has to be padded
     * @param count The number of decimal places to append
     * @param ch    The character used for padding
     * @return The padded string, or the original text if count is not positive
     */
    public static String padWithChar(final String text, final int count, char ch) {
        if (count <= 0) {
            return text;
        }
        // This gives "0" with count 2 becoming "0.00". A count of zero or less returns the text
        // with no point.
        final String padding = CharBuffer.allocate(count).toString().replace('\0', ch);
        return text + "." + padding;
    }

    /**
     * This function rounds the given decimal number to maximum number of decimal places defined in the {@link DecimalFormat} and
     * returns it
     *
     * @param format        The format enclose a maximum number of to-be-formatted decimal places.
     * @param forParsing    The String of a decimal number to be formatted
     * @return The number rounded to the appropriate number of decimal places.
     * @throws ParseException if the string cannot be parsed by the format
     */
    public static Number parseRounded(DecimalFormat format, String forParsing)
            throws ParseException {
        // The value is scaled, rounded half-up, then scaled back. For example, with 2 places 1.005
        // becomes 100.49999… and then 1.0, because 1.005 cannot be stored exactly as a double.
        double scale = Math.pow(10.0, format.getMaximumFractionDigits());
        double newNumber = format.parse(forParsing).doubleValue() * scale;
        newNumber = (double) Math.round(newNumber) / scale;
        return newNumber;
    }

    public static int countDecimalPlaces(Object decimalPlaces, Double value, String str) throws StorageException {
        /* count decimal places of the given decimal number */
        String[] split = str.split("\\.");
        String preceedingZeros = split[0];
        int preceedingZerosLength = preceedingZeros.length();
        // A string without a point has 0 places under DoesNotExceed. Under Exact it throws through
        // the index error caught below.
        if (split.length == 1 && !isExactStrategy()) {
            return 0;
        }
        try {
            // Only the text after the first point is measured. An exponent suffix or a second
            // point would be counted as places too.
            String decimalPlaceString = split[1];
            int decimalPlacesLength = decimalPlaceString.length();
            return decimalPlacesLength;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new StorageException(ErrorType.ENTRY_COLUMN_VALUE_INVALID,
                    new FormattedMessage("Column value is not accepted by the setting: SETTING_NAME_NUMBER_DECIMAL_PLACES, value: {0}, setting value: {1}",
                            value.toString(), decimalPlaces));
        }
    }

    public static enum DecimalPlaceStrategy {
        DoesNotExceed, Exact
    }

    public static final class UnsupportedPreparationException extends RuntimeException {
        public UnsupportedPreparationException() {
            super(
                    "Prepapration of Numbers as Strings can only be perfomed with a setting of DecimalPlaceValidationStrategy.Equals");
        }
    }
}
