package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Variable replacer. For instance replaces @columnId0/$DAYS_25 to @columnId0/1234134134
 */
public class VariableReplacer implements NodeVisitor {

    /**
     * Only variables whose name matches exactly, case included, are given the value.
     */
    private String name;
    private Object value;

    public VariableReplacer(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Replaces variable name to value, if they are equals in node
     *
     * @param node
     */
    public void replace(VariableNode node) {
        // A VariableNode with a null name throws here.
        if (node.getName().equals(name)) {
            node.setValue(value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(Node2 node) {
        // Other node types are ignored, so one replacer can walk a whole tree through accept.
        if (node instanceof VariableNode) {
            replace((VariableNode) node);
        }
    }
}
