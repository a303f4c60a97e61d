/*
 * Date helpers over epoch milliseconds: pattern formatting, same-day comparison, moving wall-clock
 * fields into GMT, and the week day of an instant. The methods share no state; each builds its own
 * formatter or calendar, so they can be called in any order.
 */
package com.obrolio.utils;

import com.obrolio.actions.Action2;
import com.obrolio.entities.datatypes.DtWeekDay;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and compares dates given in milliseconds.
 */
public class DateUtils2 {

	/**
	 * Formats the time with a SimpleDateFormat pattern, for example "dd.MM.yyyy". A null time zone
	 * or locale means the device's default.
	 */
	public static String formatDate(Long time, String format, TimeZone timeZone, Locale locale) {
		// A new formatter is built on each call, so none is shared. A null time throws
		// NullPointerException when it is unboxed for new Date.
		SimpleDateFormat dateFormat = new SimpleDateFormat(format, locale != null ? locale : Locale.getDefault());
		if (timeZone != null) {
			dateFormat.setTimeZone(timeZone);
		}
		return dateFormat.format(new Date(time));
	}

	/**
	 * True when both dates fall on the same calendar day in the default time zone; the time of
	 * day does not count.
	 */
	public static boolean isSameDay(Date date1, Date date2) {
		return DateUtils.isSameDay(date1, date2);
	}

	/**
	 * Keeps the local wall-clock fields of the time and relabels them in the zone. For GMT, 10:00
	 * local time becomes the millis of 10:00 GMT, the form DATE values are stored in.
	 */
	public static Long toTimeZone(Long time, Action2.Zone zone) {
		// Only GMT is converted; any other zone returns the millis as given.
		if (zone == Action2.Zone.GMT) {
			return new DateTime(time).withZoneRetainFields(DateTimeZone.UTC).getMillis();
		}
		return time;
	}

	/**
	 * The week day of the time in the default time zone.
	 */
	public static DtWeekDay.WeekDays getWeekDay(long time) {
		// Calendar.getInstance uses the default zone. Worked: Wednesday is DAY_OF_WEEK 4, and (4 +
		// 5) % 7 = 2 picks the third value; Sunday, 1, gives 6, the seventh.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Calendar counts from SUNDAY = 1, the week days from MONDAY.
		return DtWeekDay.WeekDays.values()[(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7];
	}
}
