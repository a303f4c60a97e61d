/*
 * Value type for plain String values, used by TEXT fields.
 */
package com.talrovik.ag.storage.api.definition.type;

public class TextType implements ValueType<String> {

}
