/*
 * Holds a validation type and its expression behind getters only; no constructor or setter here
 * assigns them.
 */
package com.talrovik.ag.storage.api.entity;

/**
 * Logical expression an entry of the table must satisfy.
 */
public class RowValidationAction
{
    private Type type;

    private String expression;

    public Type getType()
    {
        return type;
    }

    public String getExpression()
    {
        return expression;
    }

    /**
     * USER actions are checked for user actions only.
     */
    public enum Type
    {
        USER
    }
}
