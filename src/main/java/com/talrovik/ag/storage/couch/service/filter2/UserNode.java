/*
 * Stands for $USERID; ComparisonNode treats this type specially in ==.
 */
package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Represents $USERID value;
 */
public class UserNode implements Node2 {

    /**
     * Private with no setter, so getValue returns null.
     */
    private String userId = null;

    @Override
    public Object getValue() {
        return userId;
    }

    @Override
    public Type getType() {
        return Type.USER_NODE;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
