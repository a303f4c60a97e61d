package com.talrovik.ag.storage.couch.service.filter2;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Represents nodes which has half years count offset parameter  Ex $HALFYEARSINPAST_1. Represent start of the half year 1 half year in past
 */
public class HalfYearsInPastNode implements Node2 {

    private Object value = null;

    private Type type = Type.QUATER_YEARS_IN_PAST_NODE;

    private Integer count;
    /**
     * First day of the current month, midnight UTC, when the node is built.
     */
    DateTime today =  new DateTime(DateTimeZone.forID("UTC")).withTimeAtStartOfDay().withDayOfMonth(1);

    public HalfYearsInPastNode(Integer count) {
        // Snaps to the start of the half year, 1 January or 1 July.
        if (today.getMonthOfYear() >= 7) {
            today = today.withMonthOfYear(7);
        }
        else {
            today = today.withMonthOfYear(1);
        }
        this.count = count;
        // For example, in March with count 1: 1 January minus 6 months gives 1 July of the
        // previous year.
        this.value = today.minusMonths(count * 6).getMillis();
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
