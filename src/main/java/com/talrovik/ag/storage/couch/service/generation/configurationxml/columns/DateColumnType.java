/*
 * Maps a date column definition read from XML into the settings map for the generated column.
 * DateConverter parses the min, max and preset dates. getSettings rewrites each date as epoch
 * milliseconds with its wall-clock fields kept but read as UTC, and writes the default filter as
 * its database value. The auto-enter and constraint objects are placed into the map as they are,
 * not flattened. The alignment defaults to CENTER, and the unique-inside references go through
 * BaseColumnType.addUniqueInside.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.converter.DateConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Date column type. 
 */
@Root(strict = false)
public class DateColumnType extends DefaultColumnType {

    /**
     * Parsed by DateConverter and null when absent. The same holds for maxDate and preset.
     */
    @Element(name = "minDate", required = false)
    @Convert(DateConverter.class)
    protected Date minDate;

    @Element(name = "maxDate", required = false)
    @Convert(DateConverter.class)
    protected Date maxDate;

    @Element(name = "preset", required = false)
    @Convert(DateConverter.class)
    protected Date preset;

    /**
     * Stored in the settings by its database value, which for some filters differs from value();
     * for example, LAST_YEAR stores "prevyear".
     */
    @Element(name = "defaultFilter", required = false)
    protected DateFilter defaultFilter;

    @Element(name = "setCurrent", required = false)
    protected Boolean setCurrent;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;
    
    /**
     * Kept as an AutoEnterDate object and put into the settings map unconverted.
     */
    @Element(name="autoEnter", required=false)
    protected AutoEnterDate autoEnter;
    
    /**
     * Private, unlike the other fields, so subclasses reach it only through its getter and setter.
     */
    @Element(name="logicalConstraint", required=false)
    private LogicalDateConstraint logicalConstraint;
    
    @Element(name="fieldComparisonConstraint", required=false)
    private FieldComparisonConstraint fieldComparisonConstraint;
    
    /**
     * Null when absent; getHorizontalAlignment substitutes CENTER.
     */
    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    /** Default constructor. */
    public DateColumnType() {
        super("date");
    }

    /**
     * @return the minDate
     */
    public Date getMinDate() {
        return minDate;
    }

    /**
     * @param minDate
     *            the minDate to set
     */
    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    /**
     * @return the maxDate
     */
    public Date getMaxDate() {
        return maxDate;
    }

    /**
     * @param maxDate
     *            the maxDate to set
     */
    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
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
     * @return the defaultFilter
     */
    public DateFilter getDefaultFilter() {
        return defaultFilter;
    }

    /**
     * @param defaultFilter
     *            the defaultFilter to set
     */
    public void setDefaultFilter(DateFilter defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    /**
     * @return the setCurrent
     */
    public boolean isSetCurrent() {
        return BooleanUtils.toBoolean(setCurrent);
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
        return BooleanUtils.toBoolean(notEditable);
    }

    /**
     * @param notEditable
     *            the notEditable to set
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * @return the uniqueInsideList
     */
    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    /**
     * @param uniqueInsideList
     *            the uniqueInsideList to set
     */
    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        // Each date goes through getCorrectDbDate, so an unset date stays null in the map instead
        // of failing.
        settings.put("minDate", getCorrectDbDate(this.getMinDate()));
        settings.put("maxDate", getCorrectDbDate(this.getMaxDate()));
        settings.put("preset", getCorrectDbDate(this.getPreset()));
        // A null filter stores null; otherwise the database value is stored, not value().
        settings.put("defaultFilter", this.getDefaultFilter() != null ? this.getDefaultFilter().getDbValue() : null);
        settings.put("notEditable", this.isNotEditable());
        settings.put("setCurrent", isSetCurrent());
        // The AutoEnterDate, LogicalDateConstraint and FieldComparisonConstraint objects are
        // stored as Java objects, so whatever serializes the settings must handle these types.
        settings.put("autoEnter", getAutoEnter());
        settings.put("logicalDateConstraint", getLogicalConstraint());
        settings.put("fieldComparisonDateConstraint", getFieldComparisonConstraint());
        // The getter falls back to CENTER, so value() is never called on null.
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        // Runs last and always writes "uniqueInside": null when there are no references, otherwise
        // a list of category/item maps.
        this.addUniqueInside(settings, getUniqueInsideList());
        return settings;
    }

    /**
     * Package-private and static, so other classes in this package can reuse the same date
     * conversion.
     */
    static Long getCorrectDbDate(Date date) {
        if (date == null) {
            return null;
        }
        // The DateTime is built in the JVM default zone. withZoneRetainFields keeps its wall-clock
        // fields and reinterprets them as UTC. For example, 10:00 local in a UTC+2 default zone
        // becomes 10:00 UTC, a result two hours later than the input instant. The result therefore
        // depends on the default zone.
        return new DateTime(date.getTime()).withZoneRetainFields(DateTimeZone.UTC).getMillis();
    }
    
    public void setAutoEnter(AutoEnterDate autoEnter) {
        this.autoEnter = autoEnter;
    }

    /**
     * @return the autoEnter
     */
    public AutoEnterDate getAutoEnter() {
        return autoEnter;
    }
    
    /**
     * @return the logical date constraint.
     */
    public LogicalDateConstraint getLogicalConstraint() {
        return this.logicalConstraint;
    }
    
    /**
     * Sets the logical date constraint.
     * 
     * @param logicalConstraint The logical date constraint
     */
    public void setLogicalConstraint(LogicalDateConstraint logicalConstraint) {
        this.logicalConstraint = logicalConstraint;
    }
    
    /**
     * @return the field comparison date constraint.
     */
    public FieldComparisonConstraint getFieldComparisonConstraint() {
        return this.fieldComparisonConstraint;
    }
    
    /**
     * Sets the field comparison date constraint.
     * 
     * @param fieldComparisonConstraint The field comparison date constraint
     */
    public void setFieldComparisonConstraint(FieldComparisonConstraint fieldComparisonConstraint) {
        this.fieldComparisonConstraint = fieldComparisonConstraint;
    }

    /**
     * Returns horizontal alignment.
     * 
     * @return the horizontalAlignment
     */
    public HorizontalAlignment getHorizontalAlignment() {
        // The fallback comes from the static getDefaultHorizontalAlignment, so the getter and any
        // other caller of that method share one default.
        return ObjectUtils.defaultIfNull(horizontalAlignment, getDefaultHorizontalAlignment());
    }

    /**
     * Sets horizontal alignment.
     * 
     * @param horizontalAlignment
     *            the horizontalAlignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /** Returns default horizontal alignment. */
    public static HorizontalAlignment getDefaultHorizontalAlignment() {
        // CENTER is the date column default, whereas CounterColumnType defaults to LEFT.
        return HorizontalAlignment.CENTER;
    }

}
