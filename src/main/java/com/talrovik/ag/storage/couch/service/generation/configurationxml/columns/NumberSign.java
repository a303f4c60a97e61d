package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Column number sign.
 * 
 */
public enum NumberSign implements EnumValue {
    /**
     * Accepts negatives written with a leading minus and any number of leading zeroes, for example
     * -007 or -0.50, but rejects -0 and -0.000.
     */
    lessThanZero("lessThanZero", "^-(0*[1-9][0-9]*(\\.[0-9]+)?|0+\\.[0-9]*[1-9][0-9]*)$"),
    greaterThanZero("greaterThanZero", "^(0*[1-9][0-9]*(\\.[0-9]+)?|0+\\.[0-9]*[1-9][0-9]*)$"),
    /**
     * Matches only dots and zeroes, including the empty string, for example 0, 0.00 or a lone dot.
     */
    equalToZero("equalToZero", "^[\\.0]*$");

    NumberSign(final String value, final String regex) {
        _value = value;
        _regex = regex;
    }

    /**
     * Value of number sign.
     */
    private final String _value;

    /**
     * Regex for valid number signs values.
     */
    private String _regex;

    @Override
    public String value() {
        return _value;
    }

    /**
     * @return regex.
     */
    public String getRegex() {
        return _regex;
    }

    /**
     * Return object created from string value.
     * 
     * @param value
     *            string value.
     * @return object created from string value.
     */
    public static NumberSign fromValue(final String value) {
        // Calls the two-argument lookup, unlike HorizontalAlignment, which passes true as a third
        // argument.
        return EnumLookup.fromValue(NumberSign.class, value);
    }

    /**
     * Converts notNegative attribute to numberSigns list.
     * 
     * @param notNegative
     *            notNegative
     * @return numberSigns list
     */
    public static Pair<Boolean, List<String>> convertToNumberSigns(final Object notNegative) {
        // A null notNegative becomes true; otherwise any string other than "true", ignoring case,
        // gives false. Example: "TRUE" gives [equalToZero, greaterThanZero].
        Boolean negative = (notNegative == null) ? true : Boolean.parseBoolean(notNegative.toString());
        return Pair.of(negative, convertToNumberSigns(negative));
    }

    /**
     * Converts notNegative attribute to numberSigns list.
     * 
     * @param notNegative
     *            notNegative
     * @return numberSigns list
     */
    public static List<String> convertToNumberSigns(final Boolean notNegative) {
        // equalToZero always comes first; the negative sign is added only when notNegative is
        // false.
        List<String> numberSigns = new ArrayList<>();
        numberSigns.add(equalToZero.value());
        // A null Boolean here throws NullPointerException on unboxing.
        if (!notNegative) {
            numberSigns.add(greaterThanZero.value());
            numberSigns.add(lessThanZero.value());
        } else {
            numberSigns.add(greaterThanZero.value());
        }
        return numberSigns;
    }

}
