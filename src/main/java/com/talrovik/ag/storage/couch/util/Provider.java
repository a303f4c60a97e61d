/*
 * Single-method supplier: provide returns a value of type T.
 */
package com.talrovik.ag.storage.couch.util;

public interface Provider<T> {
    public T provide();
}
