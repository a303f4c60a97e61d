/*
 * Marker interface typing a field's values by T; it declares no methods.
 */
package com.talrovik.ag.storage.api.definition.type;

public interface ValueType<T> {

}
