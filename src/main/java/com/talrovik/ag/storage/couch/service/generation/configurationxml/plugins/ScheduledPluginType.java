/*
 * Holds the settings of a scheduled plugin, read from XML attributes by Simple XML and written by
 * Jackson under the subtype name "scheduled". BasePluginType supplies the id, class name and
 * arguments. This class adds a period in minutes and the fixed-time settings: a mode, daily,
 * weekly and monthly times, and the day of week or month. Each value is passed through unchanged
 * by plain getters and setters. Absent attributes leave the String and Integer fields null and the
 * period at 0.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, Simple XML skips unknown elements and attributes instead of failing
 * the read.
 */
@Root(strict = false)
public class ScheduledPluginType extends BasePluginType
{
    /**
     * Sub-type name.
     */
    public static final String SUB_TYPE = "scheduled";

    /**
     * Time period. How often execute.
     */
    @Attribute(name = "timePeriodMin", required = false)
    protected int timePeriodMin;

    /**
     * Time to execute 'fixedDaily' job.
     */
    @Attribute(name = "fixedDailyTime", required = false)
    private String fixedDailyTime;

    /**
     * Plugin execution mode.
     */
    @Attribute(name = "fixedMode", required = false)
    private String fixedMode;

    /**
     * Day of week for 'fixedWeekly' job.
     */
    @Attribute(name = "fixedDayOfWeek", required = false)
    private Integer fixedDayOfWeek;

    /**
     * Time to execute 'fixedWeekly' job.
     */
    @Attribute(name = "fixedWeeklyTime", required = false)
    private String fixedWeeklyTime;

    /**
     * Time to execute 'fixedMonthly' job.
     */
    @Attribute(name = "fixedMonthlyTime", required = false)
    private String fixedMonthlyTime;

    /**
     * Day of month for 'fixedMonthly' job.
     */
    @Attribute(name = "fixedDayOfMonth", required = false)
    private Integer fixedDayOfMonth;

    /**
     * Gets the value of the timePeriodMin property.
     */
    public int getTimePeriodMin()
    {
        // Returns 0 when the attribute was absent and no setter ran, because an int field cannot
        // be null.
        return timePeriodMin;
    }

    /**
     * Sets the value of the timePeriodMin property.
     */
    public void setTimePeriodMin(int timePeriodMin)
    {
        this.timePeriodMin = timePeriodMin;
    }

    /**
     * The time string is kept exactly as written in the XML, with no parsing or checking here; it
     * is null when absent.
     */
    public String getFixedDailyTime()
    {
        return fixedDailyTime;
    }

    public void setFixedDailyTime(String fixedDailyTime)
    {
        this.fixedDailyTime = fixedDailyTime;
    }

    /**
     * The mode is returned as a raw string; nothing in this class matches it against the fixed
     * time or day fields.
     */
    public String getFixedMode()
    {
        return fixedMode;
    }

    public void setFixedMode(String fixedMode)
    {
        this.fixedMode = fixedMode;
    }

    /**
     * An Integer rather than an int, so a missing day stays null and is told apart from a given
     * value.
     */
    public Integer getFixedDayOfWeek()
    {
        return fixedDayOfWeek;
    }

    public void setFixedDayOfWeek(Integer fixedDayOfWeek)
    {
        this.fixedDayOfWeek = fixedDayOfWeek;
    }

    public String getFixedWeeklyTime()
    {
        return fixedWeeklyTime;
    }

    public void setFixedWeeklyTime(String fixedWeeklyTime)
    {
        this.fixedWeeklyTime = fixedWeeklyTime;
    }

    public String getFixedMonthlyTime()
    {
        return fixedMonthlyTime;
    }

    public void setFixedMonthlyTime(String fixedMonthlyTime)
    {
        this.fixedMonthlyTime = fixedMonthlyTime;
    }

    /**
     * An Integer, so null means the attribute was not given.
     */
    public Integer getFixedDayOfMonth()
    {
        return fixedDayOfMonth;
    }

    public void setFixedDayOfMonth(Integer fixedDayOfMonth)
    {
        this.fixedDayOfMonth = fixedDayOfMonth;
    }

    /**
     * The "scheduled" value is written as the "type" property through the base getter's
     * JsonProperty, and matches the name registered in BasePluginType's JsonSubTypes, so reading
     * it back yields this class.
     */
    @Override
    public String getSubType()
    {
        return SUB_TYPE;
    }

}
