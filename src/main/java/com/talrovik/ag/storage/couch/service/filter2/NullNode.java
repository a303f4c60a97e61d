/*
 * Stands for $NULL; getValue returns null, which ComparisonNode orders before any non-null value.
 */
package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Represents $NULL values
 */
public class NullNode implements Node2 {
    /**
     * {@inheritDoc}
     */
    @Override
    public Type getType() {
        // Reports VALUE_NODE rather than NULL_NODE.
        return Type.VALUE_NODE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValue() {
        return null;
    }
}
