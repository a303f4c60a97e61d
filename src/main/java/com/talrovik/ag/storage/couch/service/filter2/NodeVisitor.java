package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Visitor over filter parse tree nodes
 */
public interface NodeVisitor {

    /**
     * Visit node
     */
    void visit(Node2 node);
}
