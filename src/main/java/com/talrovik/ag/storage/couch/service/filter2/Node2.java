/*
 * Contract for filter parse-tree nodes: a type tag, a visitor hook and a value computed on demand
 * by getValue. The nested enum also groups the date-offset types for ComparisonNode.
 */
package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Node of a filter parse tree
 */
public interface Node2 {

    /**
     * @return type of the node
     */
    public Type getType();

    /**
     * Accept visitor
     */
    public void accept(NodeVisitor visitor);

    /**
     * @return value of the node
     */
    public Object getValue();

    /**
     * Node types
     */
    public enum Type {

        VARIABLE_NODE,
        VALUE_NODE,
        CONSTANT_NODE,
        COMPARATIVE_NODE,
        LOGICAL_NODE,
        NULL_NODE,
        DAYS_NODE,
        DAYS_IN_PAST_NODE,
        WEEKS_IN_PAST_NODE,
        MONTH_IN_PAST_NODE,
        TODAYS_NODE,
        USER_NODE,
        YEARS_IN_PAST_NODE,
        HALF_YEARS_IN_PAST_NODE,
        QUATER_YEARS_IN_PAST_NODE;

        /**
         * True for eight types: days, days-in-past, today, weeks, months, quarters, half-years and
         * years in past. ComparisonNode's more-than branch uses it to pick date handling.
         */
        public static boolean isDayBased(Type type) {
            return type == DAYS_NODE ||
                    type == DAYS_IN_PAST_NODE ||
                    type == TODAYS_NODE ||
                    type == WEEKS_IN_PAST_NODE ||
                    type == YEARS_IN_PAST_NODE ||
                    type == HALF_YEARS_IN_PAST_NODE ||
                    type == QUATER_YEARS_IN_PAST_NODE ||
                    type == MONTH_IN_PAST_NODE;
        }
    }

}
