package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.converter.DateConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Dates here go through DateConverter on read and through DateColumnType.getCorrectDbDate when
 * written to the settings.
 */
@Root(strict = false)
public class ListOfDateColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "minDate", required = false)
    @Convert(DateConverter.class)
    protected Date minDate;

    @Element(name = "maxDate", required = false)
    @Convert(DateConverter.class)
    protected Date maxDate;

    @Element(name = "preset", required = false)
    @Convert(DateConverter.class)
    protected Date preset;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Constructor
     */
    public ListOfDateColumnType() {
        super("listOfDates");
    }

    /**
     * Getter method for maxItems.
     * 
     * @return the maxItems
     */
    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * Setter method for maxItems.
     * 
     * @param maxItems
     *            the maxItems to set
     */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Getter method for minDate.
     * 
     * @return the minDate
     */
    public Date getMinDate() {
        return minDate;
    }

    /**
     * Setter method for minDate.
     * 
     * @param minDate
     *            the minDate to set
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * Getter method for maxDate.
     * 
     * @return the maxDate
     */
    public Date getMaxDate() {
        return maxDate;
    }

    /**
     * Setter method for maxDate.
     * 
     * @param maxDate
     *            the maxDate to set
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Getter method for preset.
     * 
     * @return the preset
     */
    public Date getPreset() {
        return preset;
    }

    /**
     * Setter method for preset.
     * 
     * @param preset
     *            the preset to set
     */
    public void setPreset(Date preset) {
        this.preset = preset;
    }

    /**
     * Returns notEditable. "False" is default value.
     * 
     * @return the notEditable
     */
    public boolean isNotEditable() {
        // Null, meaning the element was absent, reads as false.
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
        // maxItems is written as is, so an absent element puts a null value under the key rather
        // than omitting it.
        settings.put("maxItems", getMaxItems());
        // Bounds and preset are put in database date form; how a null date comes out depends on
        // getCorrectDbDate.
        settings.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        settings.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        settings.put("preset", DateColumnType.getCorrectDbDate(getPreset()));
        settings.put("notEditable", isNotEditable());
        return settings;
    }

}
