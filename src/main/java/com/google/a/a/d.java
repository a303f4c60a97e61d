/*
 * Predicate whose test call forwards to the abstract method a.
 */
package com.google.a.a;

import java.util.function.Predicate;

@FunctionalInterface
public interface d<T> extends Predicate<T> {
    @Override
    default boolean test(T v) {
        return a(v);
    }

    boolean a(T v);
}
