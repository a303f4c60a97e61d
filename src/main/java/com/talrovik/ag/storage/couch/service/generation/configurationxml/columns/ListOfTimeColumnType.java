package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.converter.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * All three time values use TimeConverter on read and getCorrectDbTime on write.
 */
@Root(strict = false)
public class ListOfTimeColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    @Element(name = "minTime", required = false)
    @Convert(TimeConverter.class)
    protected Date minTime;

    @Element(name = "maxTime", required = false)
    @Convert(TimeConverter.class)
    protected Date maxTime;

    @Element(name = "preset", required = false)
    @Convert(TimeConverter.class)
    protected Date preset;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Constructor.
     */
    public ListOfTimeColumnType() {
        super("listOfTimes");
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
        settings.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        settings.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        // The preset is a time too, formatted the same way as the bounds.
        settings.put("preset", TimeColumnType.getCorrectDbTime(getPreset()));
        settings.put("notEditable", isNotEditable());
        return settings;
    }

}
