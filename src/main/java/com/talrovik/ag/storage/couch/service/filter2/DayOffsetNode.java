/*
 * Holds the epoch millis of UTC midnight today minus a day count, fixed when the node is
 * constructed. With days 2 it is the midnight two days before today.
 */
package com.talrovik.ag.storage.couch.service.filter2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents days offset
 */
public class DayOffsetNode implements Node2 {

    private Object value = null;
    private Type type = Type.DAYS_IN_PAST_NODE;

    private Integer days;
    /**
     * Initialised before the constructor body runs, so the constructor can subtract from it.
     */
    DateTime today =  new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay();

    public DayOffsetNode(Type type, Integer days) {
        this.type = type;
        this.days = days;
        // A null days value fails when unboxed for the subtraction.
        this.value = today.minusDays(days).getMillis();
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
