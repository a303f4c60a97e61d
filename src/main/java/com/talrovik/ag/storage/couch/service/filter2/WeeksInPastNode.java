/*
 * Filter node whose value is an epoch-millisecond timestamp fixed at construction: midnight UTC of
 * the Monday of the current week, moved back a given number of weeks.
 */
package com.talrovik.ag.storage.couch.service.filter2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;

public class WeeksInPastNode implements Node2 {

    /**
     * Object value.
     */
    private Object value = null;

    /**
     * Object type.
     */
    private Type type = Type.WEEKS_IN_PAST_NODE;

    /**
     * Property start of week.
     */
    DateTime startOfWeek;

    /**
     * Property counts.
     */
    private Integer weeks;

    /**
     * Node constructor.
     */
    public WeeksInPastNode(Integer weeks) {
        // withDayOfWeek stays within the ISO week, so on a Sunday this is the Monday six days
        // earlier; with weeks = 1 the value is the Monday before that.
        startOfWeek = new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfWeek(DateTimeConstants.MONDAY);
        this.weeks = weeks;
        value = startOfWeek.minusWeeks(weeks).getMillis();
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
