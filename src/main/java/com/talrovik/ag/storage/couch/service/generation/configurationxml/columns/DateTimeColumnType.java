/*
 * Maps a dateTime column's XML configuration, read by the Simple XML framework, onto a settings
 * map for CouchDB. The date bounds, the time bounds and the preset are parsed by separate
 * converters. Before storage they are normalised through static helpers on DateColumnType,
 * TimeColumnType and this class. Flags that are absent read as false and the alignment falls back
 * to centre, so getSettings always writes those keys with a concrete value. Unique-inside
 * references go to the inherited addUniqueInside together with the settings map.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.converter.DateConverter;
import com.talrovik.ag.storage.couch.service.generation.converter.DateTimeConverter;
import com.talrovik.ag.storage.couch.service.generation.converter.TimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Configuration model for column type {@code dateTime}.
 */
@Root(strict = false)
public class DateTimeColumnType extends DefaultColumnType {
    /**
     * A date-only bound, parsed by DateConverter and stored through
     * DateColumnType.getCorrectDbDate. It may be null, and null is handed on to that helper
     * unchanged.
     */
    @Element(name = "minDate", required = false)
    @Convert(DateConverter.class)
    protected Date minDate;
    @Element(name = "maxDate", required = false)
    @Convert(DateConverter.class)
    protected Date maxDate;
    /**
     * A time-of-day bound, parsed by TimeConverter and stored through
     * TimeColumnType.getCorrectDbTime.
     */
    @Element(name = "minTime", required = false)
    @Convert(TimeConverter.class)
    protected Date minTime;
    @Element(name = "maxTime", required = false)
    @Convert(TimeConverter.class)
    protected Date maxTime;
    /**
     * A full date and time preset. It is the only field that is stored through
     * getCorrectDbDateTime.
     */
    @Element(name = "preset", required = false)
    @Convert(DateTimeConverter.class)
    protected Date preset;
    @Element(name = "defaultFilter", required = false)
    protected DateFilter defaultFilter;
    /**
     * Left null when the element is absent, in which case getHorizontalAlignment supplies the
     * default.
     */
    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;
    /**
     * Kept as a Boolean, so a missing element stays null, and isSetCurrent reads that as false.
     */
    @Element(name = "setCurrent", required = false)
    protected Boolean setCurrent;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    @ElementList(name = "uniqueInsideList", entry = "reference", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    /**
     * Constructor.
     */
    public DateTimeColumnType() {
        super("dateTime");
    }

    public Date getMinDate() {
        return minDate;
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public Date getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    public Date getMinTime() {
        return minTime;
    }

    public void setMinTime(Date minTime) {
        this.minTime = minTime;
    }

    public Date getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(Date maxTime) {
        this.maxTime = maxTime;
    }

    public Date getPreset() {
        return preset;
    }

    public void setPreset(Date preset) {
        this.preset = preset;
    }

    public DateFilter getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(DateFilter defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    /**
     * Boolean.TRUE.equals turns both null and FALSE into false.
     */
    public boolean isSetCurrent() {
        return Boolean.TRUE.equals(setCurrent);
    }

    public void setSetCurrent(boolean setCurrent) {
        this.setCurrent = setCurrent;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    /**
     * Builds a new map on each call. A key whose source is unset holds null rather than being left
     * out. The two flags and horizontalAlignment always hold a value.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration localizationProvider) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("minDate", DateColumnType.getCorrectDbDate(getMinDate()));
        settings.put("maxDate", DateColumnType.getCorrectDbDate(getMaxDate()));
        settings.put("minTime", TimeColumnType.getCorrectDbTime(getMinTime()));
        settings.put("maxTime", TimeColumnType.getCorrectDbTime(getMaxTime()));
        settings.put("preset", getCorrectDbDateTime(getPreset()));
        // Writes null instead of calling getDbValue on a missing filter.
        settings.put("defaultFilter", getDefaultFilter() != null ? getDefaultFilter().getDbValue() : null);
        settings.put("notEditable", isNotEditable());
        settings.put("setCurrent", isSetCurrent());
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        addUniqueInside(settings, getUniqueInsideList());

        return settings;
    }

    /**
     * Returns correct milliseconds for given date to be stored in CouchDB.
     *
     * @param dateTime date time
     * @return correct milliseconds for given date to be stored in CouchDB
     */
    static Long getCorrectDbDateTime(Date dateTime) {
        if (dateTime == null) {
            return null;
        }
        // Reads the millis in the JVM default zone, keeps the wall-clock fields and relabels them
        // as UTC, so the stored millis shift by the default zone's offset. For example, with a
        // default zone of UTC+2, an instant at 08:00 UTC is 10:00 local; after the call it is
        // 10:00 UTC, which is 7,200,000 ms later.
        return new DateTime(dateTime.getTime()).withZoneRetainFields(DateTimeZone.UTC).getMillis();
    }

    public HorizontalAlignment getHorizontalAlignment() {
        // Returns the configured alignment, or CENTER when it is unset, so getSettings can call
        // value() on the result without a null check.
        return ObjectUtils.defaultIfNull(horizontalAlignment, getDefaultHorizontalAlignment());
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Returns default horizontal alignment.
     *
     * @return default alignment
     */
    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        return HorizontalAlignment.CENTER;
    }
}
