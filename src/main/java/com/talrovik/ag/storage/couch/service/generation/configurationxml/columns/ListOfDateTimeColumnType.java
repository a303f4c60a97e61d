package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.converter.DateConverter;
import com.talrovik.ag.storage.couch.service.generation.converter.DateTimeConverter;
import com.talrovik.ag.storage.couch.service.generation.converter.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(strict = false)
public class ListOfDateTimeColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "minDate", required = false)
    @Convert(DateConverter.class)
    protected Date minDate;

    @Element(name = "maxDate", required = false)
    @Convert(DateConverter.class)
    protected Date maxDate;

    @Element(name = "minTime", required = false)
    @Convert(TimeConverter.class)
    protected Date minTime;

    @Element(name = "maxTime", required = false)
    @Convert(TimeConverter.class)
    protected Date maxTime;

    /**
     * The preset carries both date and time, unlike the separate date and time bounds.
     */
    @Element(name = "preset", required = false)
    @Convert(DateTimeConverter.class)
    protected Date preset;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Constructor.
     */
    public ListOfDateTimeColumnType() {
        super("listOfDateTimes");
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
     * Getter method for minTime.
     * 
     * @return the minTime
     */
    public Date getMinTime() {
        return minTime;
    }

    /**
     * Setter method for minTime.
     * 
     * @param minTime
     *            the minTime to set
     */
    public void setMinTime(Date minTime) {
        this.minTime = minTime;
    }

    /**
     * Getter method for maxTime.
     * 
     * @return the maxTime
     */
    public Date getMaxTime() {
        return maxTime;
    }

    /**
     * Setter method for maxTime.
     * 
     * @param maxTime
     *            the maxTime to set
     */
    public void setMaxTime(Date maxTime) {
        this.maxTime = maxTime;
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
        settings.put("maxItems", getMaxItems());
        // Date bounds are formatted as dates only and time bounds as times only; swapping the
        // formatters would write the wrong part of each Date.
        settings.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        settings.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        settings.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        settings.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        // The preset is the only value formatted as a full date-time.
        settings.put("preset", DateTimeColumnType.getCorrectDbDateTime(getPreset()));
        // Null, meaning the element was absent, is written as false.
        settings.put("notEditable", isNotEditable());
        return settings;
    }

}
