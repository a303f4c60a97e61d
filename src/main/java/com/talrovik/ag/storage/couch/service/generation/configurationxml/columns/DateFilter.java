package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumValue;
import com.talrovik.ag.storage.api.setting.enums.EnumLookup;

/**
 * Possible choices for filter on column type date.
 * 
 */
public enum DateFilter implements EnumValue {

    /** Today. */
    TODAY("today", "today"),
    /** Yesterday. */
    YESTERDAY("yesterday", "yesterday"),
    /** Last week. */
    LAST_WEEK("lastWeek", "lastWeek"),
    /** Current week. */
    CURRENT_WEEK("currentWeek", "currentWeek"),
    /** Next week. */
    NEXT_WEEK("nextWeek", "nextWeek"),
    /** Last month. */
    LAST_MONTH("lastMonth", "lastMonth"),
    /** Current month. */
    CURRENT_MONTH("currentMonth", "currentMonth"),
    /** Next month. */
    NEXT_MONTH("nextMonth", "nextMonth"),
    /** Until today. */
    UNTIL_TODAY("untilToday", "untilToday"),
    /** Until yesterday. */
    UNTIL_YESTERDAY("untilYesterday", "untilYesterday"),
    /** From today. */
    FROM_TODAY("fromToday", "fromToday"),
    /** Until tomorrow. */
    UNTIL_TOMORROW("untilTomorrow", "untilTomorrow"),
    /** From tomorrow. */
    FROM_TOMORROW("fromTomorrow", "fromTomorrow"),
    /** Last year. */
    LAST_YEAR("lastYear", "prevyear"),
    /** Current year. */
    CURRENT_YEAR("currentYear", "thisyear"),
    /** Next year. */
    NEXT_YEAR("nextYear", "nextYear"),
    /** Last quarter. */
    LAST_QUARTER("lastQuarter", "prevQuarter"),
    /** Current quarter. */
    CURRENT_QUARTER("currentQuarter", "currentQuarter"),
    /** Next quarter. */
    NEXT_QUARTER("nextQuarter", "nextQuarter");

    private final String value;
    /**
     * This is the database form. It matches value except for LAST_YEAR, CURRENT_YEAR and
     * LAST_QUARTER.
     */
    private final String dbValue;

    /**
     * The first argument is the XML value and the second the value written to the database.
     */
    DateFilter(String value, String dbValue) {
        this.value = value;
        this.dbValue = dbValue;
    }

    /** {@inheritDoc} */
    @Override
    public String value() {
        return this.value;
    }

    /**
     * Return date filter value in database format.
     * @return database date filter value
     */
    public String getDbValue() {
        return dbValue;
    }

    /**
     * Convert from string to enum.
     * 
     * @param value
     *            Value as a string
     * @return Date filter enum based on passed in string
     */
    public static DateFilter fromValue(String value) {
        // Lookup goes by the XML value, so the database strings "prevyear", "thisyear" and
        // "prevQuarter" are not accepted here.
        return EnumLookup.fromValue(DateFilter.class, value, true);
    }

}
