/*
 * Single-method predicate: matches says whether an item of type T passes.
 */
package com.talrovik.ag.storage.couch.util;

public interface ItemFilter<T> {
    public boolean matches(T item);
}
