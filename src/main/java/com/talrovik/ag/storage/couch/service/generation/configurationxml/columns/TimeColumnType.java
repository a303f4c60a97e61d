package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.converter.TimeConverter;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Time column type definition.
 * 
 */
@Root(strict = false)
public class TimeColumnType extends DefaultColumnType {

    /** Minimum time value. */
    @Element(name = "minTime", required = false)
    @Convert(TimeConverter.class)
    protected Date minTime;

    /** Maximum time value. */
    @Element(name = "maxTime", required = false)
    @Convert(TimeConverter.class)
    protected Date maxTime;

    /** Time preset value. */
    @Element(name = "preset", required = false)
    @Convert(TimeConverter.class)
    protected Date preset;

    /** Set current time value. */
    @Element(name = "setCurrent", required = false)
    protected Boolean setCurrent;

    /** Field is not editable. */
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /** Unique value requirements within list of specified columns. */
    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    /**
     * Sets column type to "time".
     */
    public TimeColumnType() {
        // The type name passed up identifies this column type in generated output.
        super("time");
    }

    /**
     * @return the minTime
     */
    public Date getMinTime() {
        return minTime;
    }

    /**
     * @param minTime
     *            the minTime to set
     */
    public void setMinTime(Date minTime) {
        this.minTime = minTime;
    }

    /**
     * @return the maxTime
     */
    public Date getMaxTime() {
        return maxTime;
    }

    /**
     * @param maxTime
     *            the maxTime to set
     */
    public void setMaxTime(Date maxTime) {
        this.maxTime = maxTime;
    }

    /**
     * @return the preset
     */
    public Date getPreset() {
        return preset;
    }

    /**
     * @param preset
     *            the preset to set
     */
    public void setPreset(Date preset) {
        this.preset = preset;
    }

    /**
     * @return the setCurrent
     */
    public boolean isSetCurrent() {
        // A missing XML element leaves the field null, which reads as false here.
        return Boolean.TRUE.equals(setCurrent);
    }

    /**
     * @param setCurrent
     *            the setCurrent to set
     */
    public void setSetCurrent(boolean setCurrent) {
        this.setCurrent = setCurrent;
    }

    /**
     * @return the notEditable
     */
    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * @param notEditable
     *            the notEditable flag to set
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration configuration) {
        // Settings always carry every key; unset flags are written as false and unset times as
        // null.
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("minTime", getCorrectDbTime(getMinTime()));
        settings.put("maxTime", getCorrectDbTime(getMaxTime()));
        settings.put("preset", getCorrectDbTime(getPreset()));
        settings.put("notEditable", isNotEditable());
        settings.put("setCurrent", isSetCurrent());
        // The getter falls back to the default alignment, so this never puts null and never fails
        // on a missing element.
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        addUniqueInside(settings, getUniqueInsideList());
        return settings;
    }

    /**
     * Get Database correct time value
     * 
     * @param time
     * @return {@link Integer}
     */
    static Integer getCorrectDbTime(Date time) {
        // An absent min, max or preset yields null in the settings map rather than a zero offset.
        if (time == null) {
            return null;
        }
        // Joda DateTime uses the JVM default time zone, so the stored value is milliseconds since
        // local midnight; for example 14:30:00 local becomes 52200000.
        DateTime dbTime = new DateTime(time.getTime());
        // Only the time of day survives; the date part of the parsed value is dropped, so any day
        // gives the same result.
        return dbTime.getMillisOfDay();
    }

    public HorizontalAlignment getHorizontalAlignment() {
        // When no alignment is configured, CENTER is used, both in settings and for callers of
        // this getter.
        return ObjectUtils.defaultIfNull(horizontalAlignment, getDefaultHorizontalAlignment());
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        return HorizontalAlignment.CENTER;
    }

}
