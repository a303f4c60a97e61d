package com.talrovik.ag.storage.api.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom utility for array list operations.
 *
 */
public class Lists {

    /**
     * Return {@link List} of passed items.
     *
     * @param items   items.
     * @param <Type>  type.
     * @return        {@link List}
     */
    public static <Type> List<Type> listOf(final Type... items) {
        // A new mutable list is returned. Passing a null array instead of varargs throws
        // NullPointerException at the loop.
        final List<Type> result = new ArrayList<>();
        for (final Type item : items) {
            result.add(item);
        }
        return result;
    }
}
