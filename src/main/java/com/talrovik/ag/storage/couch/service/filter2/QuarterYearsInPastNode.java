/*
 * Gives the epoch millis of 00:00 UTC on the first of the current month, moved back three months
 * per count. If the current month is May, a count of 1 gives February 1.
 */
package com.talrovik.ag.storage.couch.service.filter2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents nodes which has quarter count offset parameter Ex $QUATERSINPAST_1. Represent 1 quater in past
 */
public class QuarterYearsInPastNode implements Node2 {

    private Object value = null;
    private Type type = Type.QUATER_YEARS_IN_PAST_NODE;

    private Integer count;
    /**
     * The anchor is the current month, not the start of a calendar quarter.
     */
    DateTime today =  new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfMonth(1);

    public QuarterYearsInPastNode(Integer count) {
        this.count = count;
        // A null count fails when unboxed.
        this.value = today.minusMonths(count * 3).getMillis();
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Type getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

}
