package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import java.util.Objects;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Logical date constraint.
 * 
 */
@Root(strict = false)
public class LogicalDateConstraint {

    /**
     * required = true makes the XML read fail when logicalOffset is missing.
     */
    @Element(name = "logicalOffset", required = true)
    protected Integer logicalOffset;

    @Element(name = "logicalDateConstraintOption", required = false)
    protected String logicalDateConstraintOption;

    /**
     * Getter for logical offset.
     * 
     * @return the logical offset value
     */
    public Integer getLogicalOffset() {
        return logicalOffset;
    }

    /**
     * Setter for logical offset.
     * 
     * @param logicalOffset
     *            the logical offset value
     */
    public void setLogicalOffset(final Integer logicalOffset) {
        this.logicalOffset = logicalOffset;
    }

    /**
     * Getter for logical date constraint option.
     * 
     * @return the logical date constraint option
     */
    public String getLogicalDateConstraintOption() {
        return logicalDateConstraintOption;
    }

    /**
     * Setter for logical date constraint option.
     * 
     * @param logicalDateConstraintOption
     *            the logical date constraint option
     */
    public void setLogicalDateConstraintOption(final String logicalDateConstraintOption) {
        this.logicalDateConstraintOption = logicalDateConstraintOption;
    }


    /**
     * Two instances are equal only when both fields compare as equal. Two null options are equal;
     * a null offset throws in the natural comparator, so two objects with a null offset are still
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LogicalDateConstraint)) {
            return false;
        }
        LogicalDateConstraint that = (LogicalDateConstraint) o;
        boolean logicalEquals = false;
        try {
            logicalEquals = Objects.equals(
                    logicalDateConstraintOption, that.logicalDateConstraintOption);
        } catch (Exception e) {
            // not comparable (e.g. null): treated as unequal
        }
        boolean offsetEquals = false;
        try {
            offsetEquals = (ComparatorUtils.NATURAL_COMPARATOR.compare(
                    logicalOffset, that.logicalOffset) == 0);
        } catch (Exception e) {
            // not comparable (e.g. null): treated as unequal
        }
        return logicalEquals && offsetEquals;
    }

    /**
     * Example: offset 2 with a null option gives 31 * 3 = 93, then 31 * 93 = 2883. The result can
     * overflow and wrap, which is fine for a hash. Equal objects always have a non-null offset and
     * the same option, so they get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = 31;
        if (logicalOffset != null) {
            result = 31 * (logicalOffset + 1);
        }
        if (logicalDateConstraintOption != null) {
            result = 31 * result * logicalDateConstraintOption.hashCode();
        } else {
            result = 31 * result;
        }
        return result;
    }

}
