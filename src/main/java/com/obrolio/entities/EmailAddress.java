/*
 * Stores an e-mail contact as a map, so the name and address are kept as plain entries, while its
 * display text comes from a format string. getName and getEmail read the entries, setFormat swaps
 * the pattern, and toString fills the name and address into it.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.interfaces.DtWithFormat;

import java.util.HashMap;

/**
 * Keeps its fields as map entries under NAME and EMAIL, so they travel with the map contents.
 */
public class EmailAddress extends HashMap<String, Object> implements DtWithFormat {

    /**
     * Positional arguments are name and e-mail address, in the order toString passes them.
     */
    private static final String DEFAULT_FORMAT = "%1$s : %2$s";

    private static final long serialVersionUID = 2383497524861253187L;

    /**
     * A field, not a map entry, so the format takes no part in the map's contents, equals or
     * hashCode.
     */
    private String format = DEFAULT_FORMAT;

    public String getName() {
        // Any stored object is turned into text; an entry that is not there gives null.
        if (get(NAME) != null)
            return get(NAME).toString();
        else
            return null;
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getEmail() {
        if (get(EMAIL) != null)
            return get(EMAIL).toString();
        else
            return null;
    }

    public void setEmail(String email) {
        put(EMAIL, email);
    }

    @Override
    public void setFormat(String format) {
        // The keyword "default" restores the built-in format. A null format throws.
        if (format.equals("default"))
            this.format = DEFAULT_FORMAT;
        else
            this.format = format;
    }

    @Override
    public String toString() {
        // A bad custom format only prints the exception, and the map's own string is returned
        // instead.
        try {
            // For example, the name "Ann" with no e-mail gives "Ann : null", because a null
            // argument is formatted as "null".
            return String.format(format, getName(), getEmail());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.toString();
    }

    public static final String NAME = "name";
    public static final String EMAIL = "email";
}
