/*
 * Holds one field comparison constraint from XML: the name of the field to compare against, which
 * must be present, and an optional date constraint option. Equality and hashing are defined over
 * both strings, so constraints compare by value.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.apache.commons.collections4.ComparatorUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Model of a field comparison constraint in the XML.
 */
@Root(strict = false)
public class FieldComparisonConstraint {
    @Element(name = "fieldComparisonDateConstraintOption", required = false)
    protected String fieldComparisonDateConstraintOption;
    /**
     * Because required is true, the framework rejects an element that lacks comparisonField.
     */
    @Element(name = "comparisonField", required = true)
    protected String comparisonField;

    public String getComparisonField() {
        return comparisonField;
    }

    public void setComparisonField(String comparisonField) {
        this.comparisonField = comparisonField;
    }

    public String getFieldComparisonDateConstraintOption() {
        return fieldComparisonDateConstraintOption;
    }

    public void setFieldComparisonDateConstraintOption(String fieldComparisonDateConstraintOption) {
        this.fieldComparisonDateConstraintOption = fieldComparisonDateConstraintOption;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FieldComparisonConstraint)) {
            return false;
        }

        FieldComparisonConstraint other = (FieldComparisonConstraint) obj;
        boolean fieldComparisonDateConstraintOptionEqual;

        try {
            // NATURAL_COMPARATOR calls compareTo on its first argument, so a null on either side
            // makes it throw. The catch counts that case as not equal.
            fieldComparisonDateConstraintOptionEqual = ComparatorUtils.NATURAL_COMPARATOR.compare(this.fieldComparisonDateConstraintOption,
                    other.fieldComparisonDateConstraintOption) == 0;
        } catch (Exception e) {
            fieldComparisonDateConstraintOptionEqual = false;
        }

        boolean comparisonFieldEqual;

        try {
            comparisonFieldEqual = ComparatorUtils.NATURAL_COMPARATOR.compare(this.comparisonField, other.comparisonField) == 0;
        } catch (Exception e) {
            comparisonFieldEqual = false;
        }

        return fieldComparisonDateConstraintOptionEqual && comparisonFieldEqual;
    }

    @Override
    public int hashCode() {
        // A null field contributes 31 and any other field contributes its hash times 31; the two
        // factors are multiplied. For example, field "a" (hash 97) with a null option gives 97 ×
        // 31 = 3007, then 3007 × 31 = 93217.
        int result = comparisonField != null ? comparisonField.hashCode() * 31 : 31;
        return result * (fieldComparisonDateConstraintOption != null ? fieldComparisonDateConstraintOption.hashCode() * 31 : 31);
    }
}
