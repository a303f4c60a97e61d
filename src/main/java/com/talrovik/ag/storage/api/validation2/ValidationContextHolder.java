package com.talrovik.ag.storage.api.validation2;

/**
 * The class to hold the validator.
 *
 */
public class ValidationContextHolder {

    /**
     * Each thread sees its own validator; it stays null until that thread sets it, and the value
     * stays on the thread until it is removed.
     */
    public static final ThreadLocal<TableValidator> current = new ThreadLocal<>();

    /**
     * Get the current {@link TableValidator}.
     *
     * @return {@link TableValidator}
     */
    public static TableValidator getCurrent() {
        return current.get();
    }

}
