/*
 * Stores a contact's name, phone number and extra info as entries of a string-keyed map, so the
 * object can be read and written as a plain map. toString renders the three values through a
 * configurable format string, which by default joins name, number and info with colons.
 */
package com.obrolio.entities;

import com.obrolio.entities.datatypes.interfaces.DtWithFormat;

import java.util.HashMap;

public class PhoneNumber extends HashMap<String, Object> implements DtWithFormat {

    private static final String INFO = "info";

    private static final String DEFAULT_FORMAT = "%1$s : %2$s : %3$s";

    private static final long serialVersionUID = 7000735867353478409L;

    private String format = DEFAULT_FORMAT;

    public String getName() {
        if (get(NAME) != null)
            return get(NAME).toString();
        else
            return null;
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getInfo() {
        if (get(INFO) != null)
            return get(INFO).toString();
        else
            return null;
    }

    public void setInfo(String info) {
        put(INFO, info);
    }

    public String getPhoneNumber() {
        if (get(PHONE) != null)
            return get(PHONE).toString();
        else
            return null;
    }

    public void setPhoneNumber(String phoneNumber) {
        // Spaces are stripped before storing, so "12 34 56" is kept as "123456"; a null number
        // throws here, since replace is called on it.
        put(PHONE, phoneNumber.replace(" ", ""));
    }

    @Override
    public void setFormat(String format) {
        // The literal "default" restores the built-in format; any other string is used as given.
        if (format.equals("default"))
            this.format = DEFAULT_FORMAT;
        else
            this.format = format;
    }

    @Override
    public String toString() {
        // Arguments are always passed as name, number, info, so "%2$s" alone shows just the
        // number. If the format cannot be applied, the stack trace is printed and the map's own
        // text form is returned instead.
        try {
            return String.format(format, getName(), getPhoneNumber(), getInfo());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.toString();
    }

    public static final String NAME = "name";
    public static final String PHONE = "phoneNumber";
}
