/*
 * Maps a GPS column's XML configuration onto CouchDB settings. getSettings stores the edit and
 * resolve flags, and the preset latitude and longitude under presetGps keys. It adds the target
 * address column only when one is set. The class also reads a latitude, a longitude and a
 * timestamp parsed with DateTimeConverter, and exposes them through getters and setters.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.converter.DateTimeConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

/**
 * Configuration model for column type {@code GPS}.
 */
@Root(strict = false)
public class GpsColumnType extends DefaultColumnType {
    @Element(name = "latitude", required = false)
    protected Double latitude;
    @Element(name = "longitude", required = false)
    protected Double longitude;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    /**
     * Null when the element is absent, in which case isResolve returns false.
     */
    @Element(name = "resolve", required = false)
    protected Boolean resolve;
    /**
     * The name of another column; when it is null, getSettings leaves the key out.
     */
    @Element(name = "targetAddressColumn", required = false)
    private String targetAddressColumn;
    /**
     * Stored under presetGpsLatitude and presetGpsLongitude; a null value passes through as a null
     * entry.
     */
    @Element(name = "presetLatitude", required = false)
    protected Double presetLatitude;
    @Element(name = "presetLongitude", required = false)
    protected Double presetLongitude;
    /**
     * Parsed from its string form by DateTimeConverter.
     */
    @Element(name = "timestamp", required = false)
    @Convert(DateTimeConverter.class)
    private Date timestamp;

    /**
     * Constructor.
     */
    public GpsColumnType() {
        super("GPS");
    }

    /**
     * The return type is a boxed Boolean, but the result is never null, because
     * Boolean.TRUE.equals yields false for null.
     */
    public Boolean isResolve() {
        return Boolean.TRUE.equals(resolve);
    }

    /**
     * Accepts null, which reads back as false through isResolve.
     */
    public void setResolve(Boolean reverseResolve) {
        this.resolve = reverseResolve;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration localizationProvider) {
        // Builds a new map on each call. The flags are always true or false, while the preset
        // coordinates may be null.
        Map<String, Object> settings = new HashMap<>();
        settings.put("notEditable", isNotEditable());
        settings.put("resolve", isResolve());
        // The settings keys carry a presetGps prefix and do not match the field names.
        settings.put("presetGpsLatitude", getPresetLatitude());
        settings.put("presetGpsLongitude", getPresetLongitude());
        String targetAddressColumnValue = getTargetAddressColumn();

        // Only a non-null value is written, so an unset target leaves the key absent rather than
        // storing a null entry as the preset coordinates do.
        if (targetAddressColumnValue != null) {
            settings.put("targetAddressColumn", targetAddressColumnValue);
        }

        return settings;
    }

    /**
     * Returns target address column
     *
     * @return target address column
     */
    public String getTargetAddressColumn() {
        return targetAddressColumn;
    }

    /**
     * Sets target address column
     *
     * @param targetAddressColumn target address column
     */
    public void setTargetAddressColumn(String targetAddressColumn) {
        this.targetAddressColumn = targetAddressColumn;
    }

    /**
     * Returns preset latitude value
     *
     * @return preset latitude value
     */
    public Double getPresetLatitude() {
        return presetLatitude;
    }

    /**
     * Returns preset longitude value
     *
     * @return preset longitude value
     */
    public Double getPresetLongitude() {
        return presetLongitude;
    }

    /**
     * Sets preset latitude value
     *
     * @param presetLatitude preset latitude value
     */
    public void setPresetLatitude(Double presetLatitude) {
        this.presetLatitude = presetLatitude;
    }

    /**
     * Sets preset longitude value
     *
     * @param presetLongitude preset longitude value
     */
    public void setPresetLongitude(Double presetLongitude) {
        this.presetLongitude = presetLongitude;
    }
}
