/*
 * Value type for Long values, shared by integer, date and time fields.
 */
package com.talrovik.ag.storage.api.definition.type;

public class LongType implements ValueType<Long> {

}
