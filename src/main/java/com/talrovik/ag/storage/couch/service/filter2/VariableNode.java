/*
 * Filter node for a named variable whose value is supplied later through setValue; reading it
 * before then throws FilterException.
 */
package com.talrovik.ag.storage.couch.service.filter2;

public class VariableNode implements Node2 {

    /**
     * Object value.
     */
    private Object value;

    /**
     * Object name.
     */
    private String name;

    /**
     * Object initialized.
     */
    private boolean initialized;

    /**
     * Node constructor.
     */
    public VariableNode(String name) {
        // Strips the ten-character prefix, so "@columnId/price" is stored as "price".
        if (name.startsWith("@columnId/")) {
            this.name = name.substring(10);
        } else {
            this.name = name;
        }
        initialized = false;
    }

    public String getName() {
        return name;
    }

    @Override
    public Type getType() {
        return Type.VARIABLE_NODE;
    }


    public void setValue(Object value) {
        this.value = value;
        // Setting null still counts as initialized, so getValue then returns null instead of
        // throwing.
        this.initialized = true;
    }

    @Override
    public Object getValue() {
        if (!initialized) {
            throw new FilterException("Variable '" + name + "' was not initialized.");
        }
        return value;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visit(this);
    }
}
