package com.talrovik.ag.storage.couch.service.filter2;

/**
 * Represents Logical operator node
 */
public interface OperatorNode extends Node2 {

    /**
     * @return returns node values
     */
    public NodeValues getValues();
}
