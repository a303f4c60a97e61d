/*
 * Gives the epoch millis of 00:00 UTC on the first of the current month, minus a month count,
 * computed at construction. On any day in March, a count of 1 gives February 1.
 */
package com.talrovik.ag.storage.couch.service.filter2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents nodes which has month count offset parameter  Ex $MONTHSINPAST_1. Represent 1 month in past
 *
 */
public class MonthsInPastNode implements Node2 {

    private Object value = null;
    private Type type = Type.MONTH_IN_PAST_NODE;

    private Integer count;
    /**
     * Anchoring at day 1 makes the result a month boundary whatever today's date is.
     */
    DateTime today =  new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfMonth(1);

    public MonthsInPastNode(Integer count) {
        this.count = count;
        // A null count fails when unboxed.
        this.value = today.minusMonths(count).getMillis();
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
