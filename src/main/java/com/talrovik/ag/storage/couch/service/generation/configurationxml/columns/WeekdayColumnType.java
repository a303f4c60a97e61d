package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Weekday column type definition.
 * 
 */
@Root(strict = false)
public class WeekdayColumnType extends DefaultColumnType {

    /** Field is not editable. */
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /** Preset day of week value. */
    @Element(name = "preset", required = false)
    private String preset;

    /**
     * Sets column type to "weekday".
     */
    public WeekdayColumnType() {
        // The type name passed up identifies this column type in generated output.
        super("weekday");
    }

    /**
     * @return the notEditable flag.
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

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration configuration) {
        Map<String, Object> settings = new HashMap<String, Object>();
        // A missing element is written as false.
        settings.put("notEditable", isNotEditable());
        // The preset is passed through as the raw configured string without validation; null when
        // absent.
        settings.put("preset", getPreset());
        return settings;
    }

    /**
     * @return the preset
     */
    public String getPreset() {
        return preset;
    }

    /**
     * @param preset
     *            the preset to set
     */
    public void setPreset(String preset) {
        this.preset = preset;
    }

}
