/*
 * Single-method function interface: apply maps an input of type T to a result of type R.
 */
package com.talrovik.ag.storage.couch.util;

public interface Transformer2<T,R> {
    public R apply(T input);
}
