/*
 * Stored action that pairs a target property name with an expression for its value. Both are plain
 * strings, and nothing here evaluates or checks them.
 */
package com.talrovik.ag.storage.api.entity;

/**
 * {@link ValueSetAction} entity.
 *
 */
public class ValueSetAction extends DbDocument
{

    private String targetProperty;

    private String valueExpression;

    public String getTargetProperty()
    {
        return targetProperty;
    }

    public void setTargetProperty(String targetProperty)
    {
        this.targetProperty = targetProperty;
    }

    public String getValueExpression()
    {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression)
    {
        this.valueExpression = valueExpression;
    }
}
