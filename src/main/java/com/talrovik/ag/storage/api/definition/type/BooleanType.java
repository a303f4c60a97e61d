/*
 * Value type for Boolean field values, used by BOOLEAN fields.
 */
package com.talrovik.ag.storage.api.definition.type;

public class BooleanType implements ValueType<Boolean> {

}
