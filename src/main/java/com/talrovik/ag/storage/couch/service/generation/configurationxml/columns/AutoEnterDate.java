package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Objects;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Autoenter date option.
 */
@Root(strict = false)
public class AutoEnterDate {

    @Element(name = "dayOffset", required = true)
    protected Integer dayOffset;

    @Element(name = "autoEnterDateOption", required = false)
    protected String autoEnterDateOption;

    /**
     * Day Offset.
     * 
     * @return the dayOffset
     */
    public Integer getDayOffset() {
        return dayOffset;
    }

    /**
     * Day offset.
     * 
     * @param dayOffset
     *            the dayOffset to set
     */
    public void setDayOffset(Integer dayOffset) {
        this.dayOffset = dayOffset;
    }

    /**
     * Autoenter date option.
     * 
     * @return the autoEnterDateOption
     */
    public String getAutoEnterDateOption() {
        return autoEnterDateOption;
    }

    /**
     * Autoenter date option.
     * 
     * @param autoEnterDateOption
     *            the autoEnterDateOption to set
     */
    public void setAutoEnterDateOption(String autoEnterDateOption) {
        this.autoEnterDateOption = autoEnterDateOption;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        // This also returns false for null.
        if (!(obj instanceof AutoEnterDate)) {
            return false;
        }
        AutoEnterDate other = (AutoEnterDate) obj;
        // a failing comparison (e.g. on null values) counts as not equal
        boolean optionEqual;
        // Two null options are equal; a null option and a non-null option are not.
        try {
            optionEqual = Objects.equals(this.autoEnterDateOption, other.autoEnterDateOption);
        } catch (Exception ignore) {
            optionEqual = false;
        }
        boolean offsetEqual;
        // For the offset: a null dayOffset on either side means not equal.
        try {
            offsetEqual = ComparatorUtils.NATURAL_COMPARATOR.compare(this.dayOffset, other.dayOffset) == 0;
        } catch (Exception ignore) {
            offsetEqual = false;
        }
        return optionEqual && offsetEqual;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Example: dayOffset 2 and a null option give (2+1)*31 * 31 = 2883.
        int result = dayOffset == null ? 31 : (dayOffset + 1) * 31;
        return result * (autoEnterDateOption == null ? 31 : autoEnterDateOption.hashCode() * 31);
    }

}
