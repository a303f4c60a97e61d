/*
 * Maps a counter column definition read from XML into a Column. It extends BaseColumnType
 * directly, so toColumn first runs the base conversion, which calls this class's getSettings, and
 * then forces the column to be not required and unique. The getters default an absent alignment to
 * LEFT and absent initial and delta values to 1. As a result, the settings map never holds null
 * for these three keys.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Counter column type. 
 * 
 */
@Root(strict = false)
public class CounterColumnType extends BaseColumnType {

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    @Element(name = "initial", required = false)
    protected Integer initial;

    @Element(name = "delta", required = false)
    protected Integer delta;

    /** Default constructor. */
    public CounterColumnType() {
        super("counter");
    }

    /**
     * @return the horizontalAlignment
     */
    public HorizontalAlignment getHorizontalAlignment() {
        // Defaults to LEFT, unlike DateColumnType, which defaults to CENTER.
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.LEFT);
    }

    /**
     * @param horizontalAlignment
     *            the horizontalAlignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * @return the initial
     */
    public Integer getInitial() {
        // An absent initial value becomes 1. With delta also absent, the settings hold initial 1
        // and delta 1.
        return ObjectUtils.defaultIfNull(initial, 1);
    }

    /**
     * @param initial
     *            the initial to set
     */
    public void setInitial(Integer initial) {
        this.initial = initial;
    }

    /**
     * @return the delta
     */
    public Integer getDelta() {
        // An absent delta becomes 1. A configured delta is passed through unchanged, including
        // zero or negative values.
        return ObjectUtils.defaultIfNull(delta, 1);
    }

    /**
     * @param delta
     *            the delta to set
     */
    public void setDelta(Integer delta) {
        this.delta = delta;
    }

    /** {@inheritDoc} */
    @Override
    public Column toColumn(GenerationConfiguration config) {
        // The base conversion runs first, so the two flags set below replace whatever values it
        // left on the Column.
        Column c = super.toColumn(config);
        c.setRequired(false);
        c.setUnique(true);
        return c;
    }

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        // getHorizontalAlignment never returns null here, so calling value() cannot hit a null
        // alignment.
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        settings.put("initial", getInitial());
        settings.put("delta", getDelta());
        return settings;
    }

}
