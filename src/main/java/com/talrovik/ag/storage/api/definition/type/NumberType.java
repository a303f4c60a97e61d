/*
 * Value type for Number values, used by DECIMAL fields.
 */
package com.talrovik.ag.storage.api.definition.type;

public class NumberType implements ValueType<Number> {

}
