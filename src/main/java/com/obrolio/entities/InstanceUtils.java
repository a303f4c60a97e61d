package com.obrolio.entities;

public class InstanceUtils {
    /**
     * Checks if method {@link Variable#getValue()} of provided variable returns
     * instance of provided class.
     */
    public static <T> T checkIfValidVariableValue(final Variable variable, final Class<T> clazz) {
        // Returns the value cast to clazz, or null when it is null or of another type. A null
        // variable throws.
        if (variable.getValue() != null && clazz.isInstance(variable.getValue())) {
            return clazz.cast(variable.getValue());
        }
        return null;
    }

    /**
     * Checks if provided object is an instance of provided class.
     */
    public static boolean checkIfValueIsValid(final Object object, final Class clazz) {
        // Null objects count as invalid, whatever the class.
        return (object != null && clazz.isInstance(object));
    }
}
