/*
 * Wraps one repetition interval chosen from a fixed set, where each choice carries a camel-case
 * wire value and a string resource key for display. Instances are built from a constant or from
 * its wire value, and are serialized through the shared JSON mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

public class DtFrequency implements DtDataType {
    /**
     * Null when constructed with no argument or with an unrecognized string.
     */
    Frequencies frequency;

    /**
     * The first constructor argument is the value matched by getFrequencyByName, the second a
     * resource key for the display text.
     */
    public enum Frequencies {
        HOURLY("hourly", "@string/$dtFrequencyHourly"),
        DAILY("daily", "@string/$dtFrequencyDaily"),
        WEEKLY ("weekly", "@string/$dtFrequencyWeekly"),
        BIWEEKLY ("biWeekly", "@string/$dtFrequencyBiWeekly"),
        TRIWEEKLY ("triWeekly", "@string/$dtFrequencyTriWeekly"),
        MONTHLY ("monthly", "@string/$dtFrequencyMontly"),
        QUARTERLY ("quarterly", "@string/$dtFrequencyQuarterly"),
        HALFYEARLY ("halfYearly", "@string/$dtFrequencyHalfYearly"),
        YEARLY ("yearly", "@string/$dtFrequencyYearly"),
        BIYEARLY ("biYearly", "@string/$dtFrequencyBiYearly"),
        THREEYEARLY ("threeYearly","@string/$dtFrequencyThreeYearly"),
        FOURYEARLY ("fourYearly", "@string/$dtFrequencyFourYearly"),
        FIVEYEARLY ("fiveYearly", "@string/$dtFrequencyFiveYearly");

        private String displayValue = null;
        private String value = null;

        private Frequencies(String value, String displayValue) {
            this.value = value;
            this.displayValue = displayValue;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayValue() {
            return displayValue;
        }

        /**
         * Compares against the wire value, not the constant name, and is case-sensitive:
         * "biWeekly" gives BIWEEKLY, while "BIWEEKLY" or null give null.
         */
        public static Frequencies getFrequencyByName(String value) {
            for (Frequencies frequency : Frequencies.values()) {
                if (frequency.getValue().equals(value)) {
                    return frequency;
                }
            }
            return null;
        }
    };
    public DtFrequency() {
    }

    /**
     * Unknown strings leave the frequency null instead of throwing.
     */
    public DtFrequency(String frequency) {
        this.frequency = Frequencies.getFrequencyByName(frequency);
    }

    public DtFrequency(Frequencies frequency) {
        this.frequency = frequency;
    }

    public Frequencies getFrequency() {
        return frequency;
    }

    public void setFrequency(Frequencies frequency) {
        this.frequency = frequency;
    }

    /**
     * Returns a new instance parsed from JSON; this object is not modified.
     */
    @SneakyThrows
    @Override
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtFrequency.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
