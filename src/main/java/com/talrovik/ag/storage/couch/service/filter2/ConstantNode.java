/*
 * Filter node holding a fixed value; strings that look like unsigned decimal numbers are stored as
 * Double.
 */
package com.talrovik.ag.storage.couch.service.filter2;

public class ConstantNode implements Node2 {

    /**
     * Object value.
     */
    private Object value;

    /**
     * Node constructor.
     */
    public ConstantNode(Object value) {
        // Only a full match counts: "12", "3.5", ".5" and "1e3" become Double, while "-1" or "12a"
        // stay strings.
        if (value instanceof String && ((String) value).matches("(?:\\d+\\.?|\\.\\d)\\d*(?:[Ee][-+]?\\d+)?")) {
            this.value = Double.valueOf((String) value);
        } else {
            this.value = value;
        }
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Type getType() {
        return Type.VALUE_NODE;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
