/*
 * Stateless checks of number texts, by regex or by parsing, plus pattern formatting. isValidNumber
 * delegates to isInteger. formatNumber parses with Double.parseDouble before formatting, so its
 * input must be dot-separated.
 */
package com.obrolio.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Checks whether a text is a number of a given kind, and formats numbers with a DecimalFormat
 * pattern. Texts use the dot as decimal separator; turning a result into the locale's form is
 * left to the caller.
 */
public class NumberUtils2 {

	/**
	 * A decimal number with an optional exponent, for example "3", "-3.5" or "1.5E+3". Every text
	 * accepted here is read by Double.valueOf. Null and "" give false.
	 */
	public static boolean isNumber(String value) {
		// matches needs the whole text, so surrounding spaces fail. Worked: "1." and ".5" pass
		// through the two alternatives, but "." and "e5" fail because a digit is required.
		return value != null && value.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
	}

	/**
	 * A plain decimal number without exponent, for example "52.5" or "-3". Null gives false.
	 */
	public static boolean isNumeric(String value) {
		// Stricter than isNumber: it takes no plus sign and no leading or trailing dot, so "+3",
		// "5." and ".5" give false.
		return value != null && value.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * True when Integer.valueOf reads the text, so "12" but not "1.5" nor a number beyond the int
	 * range. Null gives false.
	 */
	public static boolean isInteger(String value) {
		try {
			// parseInt throws NumberFormatException for null as well, which lands in the false
			// branch. "+5" and "-5" pass.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A number that can be read as an int, the form settings such as intervals take.
	 */
	public static boolean isValidNumber(String value) {
		return isInteger(value);
	}

	/**
	 * Formats the number text with the DecimalFormat pattern, for example "#.##" and "3.14159"
	 * give "3.14". The symbols are those of Locale.US, so the decimal separator is a dot. A number
	 * or pattern that cannot be read gives the number text unchanged.
	 */
	public static String formatNumber(String format, String number) {
		try {
			// Every exception is caught. A bad pattern, an unreadable number and a null number
			// (NullPointerException) all return the input. DecimalFormat rounds HALF_EVEN by
			// default, so "#.#" turns "0.25" into "0.2".
			DecimalFormat decimalFormat = new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
			return decimalFormat.format(Double.parseDouble(number));
		} catch (Exception e) {
			e.printStackTrace();
			return number;
		}
	}
}
