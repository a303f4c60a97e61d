package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * An absent alignment defaults to RIGHT, and an empty values list is stored as null.
 */
@Root(strict = false)
public class NumberColumnType extends DefaultColumnType {

    @Element(name = "decimalPlaces", required = false)
    protected Integer decimalPlaces;

    @Element(name = "natural", required = false)
    protected Boolean natural;

    /**
     * Deprecated flag; only written to the settings when it was set.
     */
    @Deprecated
    @Element(name = "notNegative", required = false)
    protected Boolean notNegative;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    @Element(name = "defaultValue", required = false)
    protected Double defaultValue;

    /**
     * Written to the settings as is; nothing here checks that minValue is below maxValue.
     */
    @Element(name = "minValue", required = false)
    private Double minValue;

    @Element(name = "maxValue", required = false)
    private Double maxValue;

    @ElementList(entry = "value", name = "valuesList", required = false)
    protected List<Double> valuesList;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "preset", required = false)
    private Double preset;

    /**
     * Holds a count of leading zeroes to keep, passed through unchanged.
     */
    @Element(name = "keepLeadingZeroes", required = false)
    private Integer keepLeadingZeroes;

    @ElementList(entry = "numberSign", name = "numberSigns", required = false)
    private List<NumberSign> numberSigns;

    @Element(name = "presentation", required = false)
    private NumericPresentation presentation;

    /**
     * The field and element name keep the spelling "Delimeter", but the settings key is
     * "thousandsDelimiter"; renaming the element would stop existing XML from binding to it.
     */
    @Element(name = "thousandsDelimeter", required = false)
    private ThousandsDelimiter thousandsDelimeter;

    /**
     * Constructor.
     */
    public NumberColumnType() {
        super("number");
    }

    /**
     * Getter for 'decimal places' parameter.
     * 
     * @return decimal places parameter
     */
    public Integer getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Setter for 'decimal places' parameter.
     * 
     * @param decimalPlaces
     *            decimal places parameter
     */
    public void setDecimalPlaces(final Integer decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    /**
     * Returns if the number is represented as natural numbers. "False" as
     * default value.
     * 
     * @return the natural
     */
    public boolean isNatural() {
        return Boolean.TRUE.equals(natural);
    }

    /**
     * Sets natural value.
     * 
     * @param natural
     *            the natural to set
     */
    public void setNatural(final boolean natural) {
        this.natural = natural;
    }

    /**
     * Returns if the number must not be negative. "False" as default value.
     * 
     * @return the notNegative
     */
    public boolean isNotNegative() {
        return Boolean.TRUE.equals(notNegative);
    }

    /**
     * Sets notNegative value.
     * 
     * @param notNegative
     *            the notNegative to set
     */
    public void setNotNegative(final boolean notNegative) {
        this.notNegative = notNegative;
    }

    /**
     * Getter method for horizontalAlignment.
     * 
     * @return the horizontalAlignment
     */
    public HorizontalAlignment getHorizontalAlignment() {
        // RIGHT is the fallback when the XML has no alignment.
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.RIGHT);
    }

    /**
     * Setter method for horizontalAlignment.
     * 
     * @param horizontalAlignment
     *            the horizontalAlignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Returns default value.
     * 
     * @return the defaultValue
     */
    public Double getDefaultValue() {
        return defaultValue;
    }

    /**
     * Setter method for defaultValue.
     * 
     * @param defaultValue
     *            the defaultValue to set
     */
    public void setDefaultValue(Double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns list of values of this column.
     * 
     * @return the valuesList
     */
    public List<Double> getValuesList() {
        return valuesList;
    }

    /**
     * Sets list of values of this column.
     * 
     * @param valuesList
     *            the valuesList to set
     */
    public void setValuesList(List<Double> valuesList) {
        this.valuesList = valuesList;
    }

    /**
     * Returns the unique-inside column references.
     * 
     * @return the uniqueInsideList
     */
    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    /**
     * Sets the unique-inside column references.
     * 
     * @param uniqueInsideList
     *            the uniqueInsideList to set
     */
    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    /**
     * Returns notEditable. "False" is default value.
     * 
     * @return the notEditable
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * Sets notEditable value.
     * 
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(final boolean notEditable) {
        this.notEditable = notEditable;
    }

    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration configuration) {
        Map<String, Object> settings = new HashMap<String, Object>();

        settings.put("decimalPlaces", getDecimalPlaces());
        settings.put("natural", isNatural());
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        // Written under the key "default", not "defaultValue".
        settings.put("default", getDefaultValue());
        // An empty list is turned into null, so readers of the settings never see an empty list.
        settings.put("valuesList", CollectionUtils.isNotEmpty(getValuesList())
                ? getValuesList() : null);
        settings.put("notEditable", isNotEditable());

        addUniqueInside(settings, getUniqueInsideList());
        
        // notNegative is only written when it was set
        if (notNegative != null) {
            settings.put("notNegative", notNegative);
        }

        settings.put("numberSigns", getNumberSigns());
        // The presentation is stored under the key "units".
        settings.put("units", getPresentation());
        settings.put("keepLeadingZeroes", getKeepLeadingZeroes());
        settings.put("thousandsDelimiter", getThousandsDelimeter());
        settings.put("preset", getPreset());
        settings.put("minValue", getMinValue());
        settings.put("maxValue", getMaxValue());

        return settings;
    }

    /**
     * Returns number of zeroes to add for the left part of number.
     * 
     * @return the number of zeroes to add for the left part of number.
     */
    public Integer getKeepLeadingZeroes() {
        return keepLeadingZeroes;
    }

    /**
     * Sets number of zeroes to add for the left part of number.
     * 
     * @param keepLeadingZeroes
     *            the number of zeroes to add for the left part of number.
     */
    public void setKeepLeadingZeroes(final Integer keepLeadingZeroes) {
        this.keepLeadingZeroes = keepLeadingZeroes;
    }

    /**
     * Returns thousands delimiter info.
     * 
     * @return the thousandsDelimeter
     */
    public ThousandsDelimiter getThousandsDelimeter() {
        return thousandsDelimeter;
    }

    /**
     * Sets the thousands delimiter.
     * 
     * @param thousandsDelimeter
     *            the thousands delimiter.
     */
    public void setThousandsDelimeter(final ThousandsDelimiter thousandsDelimeter) {
        this.thousandsDelimeter = thousandsDelimeter;
    }

    /**
     * Returns list of considered number signs.
     * 
     * @return the numberSigns the numberSigns this column can contain.
     */
    public List<NumberSign> getNumberSigns() {
        return numberSigns;
    }

    /**
     * Setter for number signs.
     * 
     * @param numberSigns
     *            the numberSigns which can be stored in this column
     */
    public void setNumberSigns(final List<NumberSign> numberSigns) {
        this.numberSigns = numberSigns;
    }

    /**
     * Getter for numbers presentation.
     * 
     * @return the numbersPresentation
     */
    public NumericPresentation getPresentation() {
        return presentation;
    }

    /**
     * Setter for numbers representation.
     * 
     * @param presentation
     *            the numbersPresentation to set
     */
    public void setPresentation(final NumericPresentation presentation) {
        this.presentation = presentation;
    }

    /**
     * Getter for preset default value of the column.
     * 
     * @return the preset default value of the column
     */
    public Double getPreset() {
        return preset;
    }

    /**
     * Setter for preset default value of the column.
     * 
     * @param preset
     *            the preset default value of the column
     */
    public void setPreset(Double preset) {
        this.preset = preset;
    }

    /**
     * Getter for minValue value of the column.
     * 
     * @return the minValue value of the column
     */
    public Double getMinValue() {
        return minValue;
    }

    /**
     * Setter for minValue value of the column.
     * 
     * @param minValue
     *            the minValue value of the column
     */
    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    /**
     * Getter for maxValue value of the column.
     * 
     * @return the maxValue value of the column
     */
    public Double getMaxValue() {
        return maxValue;
    }

    /**
     * Setter for maxValue value of the column.
     * 
     * @param maxValue
     *            the maxValue value of the column
     */
    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }
}
