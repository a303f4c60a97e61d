/*
 * Value type accepting any object; used by selects, files and maps.
 */
package com.talrovik.ag.storage.api.definition.type;

public class AnyType implements ValueType<Object> {

}
