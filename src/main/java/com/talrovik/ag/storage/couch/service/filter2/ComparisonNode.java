/*
 * Evaluates one comparison between the values of two child nodes and returns a Boolean, building
 * the result from null ordering, numeric comparison as doubles, collator ordering for strings and
 * natural ordering otherwise. When one side is a $USERID node, or the right side of a less-than or
 * more-than is a date offset, it also records the other side's value in a NodeValues. LogicalNode
 * reads that record through getValues, so it is only meaningful after getValue has run.
 */
package com.talrovik.ag.storage.couch.service.filter2;

import java.text.Collator;

/**
 * Represents a logical comparison expression represent by logical operator
 * like less than(&lt;), more than(&gt;), less than or equals(&lt;=), more than or equals(&gt;=), equals(==) and not equals(!=)
 */
public class ComparisonNode implements OperatorNode {

    /**
     * Operands are evaluated by calling getValue on each child every time this node's getValue
     * runs.
     */
    private Node2 left, right;
    private Token.TokenType operator;
    private Collator collator;
    /**
     * Null until getValue takes a user or date branch; never reset, so it keeps the value from the
     * last such call.
     */
    private NodeValues values;
    /**
     * When false, date-based less-than and more-than comparisons yield true without comparing.
     */
    private boolean reverseDates;

    public ComparisonNode(Node2 left, Node2 right, Token.TokenType operator, Collator collator, boolean reverseDates) {
        this.left = left;
        this.right = right;

        this.operator = operator;
        this.collator = collator;
        this.reverseDates = reverseDates;
    }
    @Override
    public Type getType() {
        return Type.COMPARATIVE_NODE;
    }

    @Override
    public Object getValue() {
        boolean result = false;
        if (this.operator == Token.TokenType.EQUALS_OPERATION) {

            // A user node on either side skips comparison: the result is true and the other side's
            // value is stored as a String. A non-String value fails the cast with
            // ClassCastException.
            if (right.getType() == Node2.Type.USER_NODE || left.getType() == Node2.Type.USER_NODE) {
                if (right.getType() == Node2.Type.USER_NODE) {
                    values = new NodeValues();
                    values.setStringValue((String) left.getValue());
                } else if (left.getType() == Node2.Type.USER_NODE) {
                    values = new NodeValues();
                    values.setStringValue((String) right.getValue());

                }
                result = true;
            } else
                result = equal(left.getValue(), right.getValue());
        }
        else if (this.operator == Token.TokenType.NOT_EQUALS_OPERATION) {
            result =  !equal(left.getValue(), right.getValue());
        }
        else if (this.operator == Token.TokenType.LESS_THAN_OPERATION) {
            // Only DAYS_NODE takes the date branch here; more-than below uses the wider isDayBased
            // check.
            if (right.getType() != Node2.Type.DAYS_NODE) {
                result =  lessThan(left.getValue(), right.getValue());
            } else {
                values = new NodeValues();
                values.setLongValue((Long) left.getValue());
                if (reverseDates) {
                    // Operands are swapped, so this is true when the right offset's millis are
                    // before the left value.
                    result = lessThan(right.getValue(), left.getValue());
                } else {
                    result = true;
                }
            }
        }
        else if (this.operator == Token.TokenType.LESS_THAN_OR_EQUALS_OPERATION) {
            // equal is tried first so numbers of different boxed types count as equal, e.g.
            // Integer 3 and Double 3.0.
            result =  (equal(left.getValue(), right.getValue()) || lessThan(left.getValue(), right.getValue()));
        }
        else if (this.operator == Token.TokenType.MORE_THAN_OPERATION) {
            if (!Type.isDayBased(right.getType())) {
                result =   lessThan(right.getValue(), left.getValue());
            } else {
                values = new NodeValues();
                // The left value must be a Long; any other type fails the cast.
                values.setLongValue((Long) left.getValue());
                if (reverseDates) {
                    result = lessThan(right.getValue(), left.getValue());
                } else {
                    result = true;
                }
            }
        }
        else if (this.operator == Token.TokenType.MORE_THAN_OR_EQUALS_OPERATION) {
            result = (equal(left.getValue(), right.getValue()) || lessThan(right.getValue(), left.getValue()));
        }

        return result;
    }

    @Override
    public NodeValues getValues() {
        return values;
    }

    /**
     * Integer 1 and Long 1 fail equals() but compare as 1.0 == 1.0 and give true; "1" and 1 give
     * false.
     */
    private boolean equal(Object left, Object right) {
        boolean result = false;

        boolean equal = (left == right || (left != null && left.equals(right)));
        if (equal == true)
            return true;

        if (left instanceof Number && right instanceof Number) {
            equal = compare((Number) left, (Number) right) == 0;
            return equal;
        }
        return result;

    }

    /**
     * Null orders before any non-null value; null against null gives false.
     */
    private boolean lessThan(Object left, Object right) {
        boolean less = true;
        if (left == null) {
            less = right != null;
        } else if (right == null) {
            less = false;
        } else {
            less = compare(left, right) < 0;
        }
        return less;
    }

    /**
     * Non-Comparable values sort before Comparable ones and two non-Comparables are equal. A
     * Number left is compared as double, and a non-Number right becomes a SyntaxException naming
     * the operator; Strings use the collator.
     */
    private int compare(Object left, Object right) {
        Comparable leftComp = left instanceof Comparable ? (Comparable) left : null;
        Comparable rightComp = right instanceof Comparable ? (Comparable) right : null;

        if (leftComp == null && rightComp != null)
            return -1;
        else if (leftComp != null && rightComp == null)
            return 1;
        else if (leftComp == null && rightComp == null)
            return 0;
        else if (left instanceof Number) {
            try {
                return Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
            } catch (ClassCastException e) {
                throw new SyntaxException("Compare failed. Value " + right + " is not a number. " + operator);
            }
        } else if (left instanceof String) {
            return collator.compare((String) left, (String) right);
        } else
            return leftComp.compareTo(right);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(NodeVisitor visitor) {
        // Pre-order walk: this node, then the whole left subtree, then the right.
        visitor.visit(this);
        left.accept(visitor);
        right.accept(visitor);
    }


}
