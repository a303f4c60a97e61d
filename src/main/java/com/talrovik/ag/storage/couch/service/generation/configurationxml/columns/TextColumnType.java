/*
 * Reads the XML configuration of a text column and turns it into a settings map. Getters supply
 * defaults for absent elements: false for the flags and LEFT for the alignment. getSettings trims
 * the pattern and its error message and treats a blank one as absent. It resolves the error
 * message into localized values through GenerationConfiguration and sends an empty values list as
 * null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Class which represents text column type configuration
 * <p/>
 *
 */
@Root(strict = false)
public class TextColumnType extends DefaultColumnType {

    @ElementList(entry = "value", name = "valuesList", required = false)
    protected List<String> valuesList;

    @Element(name = "pattern", required = false)
    protected PatternFormat pattern;

    /**
     * Bound to the element 'len' and sent under the key 'len', though the field is named
     * maxLength.
     */
    @Element(name = "len", required = false)
    protected Integer maxLength;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    @Element(name = "multiline", required = false)
    protected Boolean multiline;

    @Element(name = "displaySeparateLinesWithPipe", required = false)
    protected Boolean displaySeparateLinesWithPipe;

    @ElementList(entry = "reference", name = "uniqueInsideList", required = false)
    protected List<UniqueInsideColumn> uniqueInsideList;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * A string passed into the map unchanged, and null when the element is absent.
     */
    @Element(name = "preset", required = false)
    private String preset;

    public TextColumnType() {
        super("text");
    }

    public Integer getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(Integer maxLenght) {
        this.maxLength = maxLenght;
    }

    /**
     * An absent alignment reads as LEFT, so getSettings can call value on the result without a
     * null check.
     */
    public HorizontalAlignment getHorizontalAlignment() {
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.LEFT);
    }

    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    public boolean isMultiline() {
        return Boolean.TRUE.equals(multiline);
    }

    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public boolean isDisplaySeparateLinesWithPipe() {
        return Boolean.TRUE.equals(displaySeparateLinesWithPipe);
    }

    public void setDisplaySeparateLinesWithPipe(boolean displaySeparateLinesWithPipe) {
        this.displaySeparateLinesWithPipe = displaySeparateLinesWithPipe;
    }

    public PatternFormat getPattern() {
        return pattern;
    }

    public void setPattern(PatternFormat pattern) {
        this.pattern = pattern;
    }

    public List<String> getValuesList() {
        return valuesList;
    }

    public void setValuesList(List<String> valuesList) {
        this.valuesList = valuesList;
    }

    public List<UniqueInsideColumn> getUniqueInsideList() {
        return uniqueInsideList;
    }

    public void setUniqueInsideList(List<UniqueInsideColumn> uniqueInsideList) {
        this.uniqueInsideList = uniqueInsideList;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    /**
     * config is used only for the pattern error message; with no pattern, or with a blank message,
     * it is never touched.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("len", getMaxLength());
        settings.put("multiline", isMultiline());
        settings.put("displaySeparateLinesWithPipe", isDisplaySeparateLinesWithPipe());
        // Sends the alignment's string form rather than the enum constant.
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        PatternFormat p = getPattern();
        // Example: a pattern value of '  [0-9]+ ' is sent as '[0-9]+', and a value of only spaces
        // is sent as null.
        settings.put("pattern", p != null ? StringUtils.trimToNull(p.getValue()) : null);
        // getLocalizedValues receives the trimmed message, so '  Digits only ' arrives as 'Digits
        // only'. A pattern with a blank message gets null patternErrors even when the pattern
        // itself is set.
        settings.put("patternErrors", p != null && StringUtils.trimToNull(p.getErrorMessage()) != null ?
                config.getLocalizedValues(StringUtils.trimToNull(p.getErrorMessage())) : null);
        settings.put("valuesList", CollectionUtils.isNotEmpty(getValuesList()) ? getValuesList() : null);
        settings.put("notEditable", isNotEditable());
        addUniqueInside(settings, getUniqueInsideList());
        settings.put("preset", getPreset());

        return settings;
    }

    public String getPreset() {
        return preset;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

}
