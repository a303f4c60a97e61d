/*
 * Converts layout-style dimension text to whole pixels. The suffix picks the TypedValue unit, and
 * the metrics scale the number.
 */
package com.obrolio.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Turns a dimension written as in a layout ("5dp", "14sp", "3px") into pixels.
 */
public class DimensionUtils {

	public static int dimensionToPixels(String dimension, DisplayMetrics metrics) {
		int unit = TypedValue.COMPLEX_UNIT_PX;
		if (dimension.endsWith("dp")) {
			unit = TypedValue.COMPLEX_UNIT_DIP;
		} else if (dimension.endsWith("sp")) {
			unit = TypedValue.COMPLEX_UNIT_SP;
		}
		// The cast truncates. Worked: "1.5dp" at density 1.5 gives 2.25, so 2. Any other suffix,
		// such as "pt", counts as px.
		return (int) TypedValue.applyDimension(unit, Float.parseFloat(dimension.replaceAll("[a-z]+$", "")), metrics);
	}
}
