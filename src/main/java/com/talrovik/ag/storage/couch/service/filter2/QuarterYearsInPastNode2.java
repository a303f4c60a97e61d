/*
 * Filter node whose value is a timestamp in epoch milliseconds, fixed once at construction as the
 * start of the current UTC year moved back a given number of years.
 */
package com.talrovik.ag.storage.couch.service.filter2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class QuarterYearsInPastNode2 implements Node2 {

    /**
     * Object value.
     */
    private Object value = null;

    /**
     * Object type.
     */
    private Type type = Type.QUATER_YEARS_IN_PAST_NODE;

    /**
     * Property start of year.
     */
    DateTime startOfYear;

    /**
     * Property counts.
     */
    private Integer years;

    /**
     * Node constructor.
     */
    public QuarterYearsInPastNode2(Integer years) {
        // This is midnight UTC on 1 January of the current year; with years = 2 the value becomes
        // midnight on 1 January two years earlier.
        startOfYear = new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfYear(1);
        this.years = years;
        value = startOfYear.minusYears(years).getMillis();
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
