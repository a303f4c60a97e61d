package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ListOfTextColumnType extends DefaultColumnType {

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    /**
     * Read from the XML element "len" and written back under the same "len" key.
     */
    @Element(name = "len", required = false)
    protected Integer maxLength;

    @Element(name = "horizontalAlignment", required = false)
    protected HorizontalAlignment horizontalAlignment;

    @Element(name = "multiline", required = false)
    protected Boolean multiline;

    @Element(name = "displaySeparateLinesWithPipe", required = false)
    protected Boolean displaySeparateLinesWithPipe;

    @Element(name = "pattern", required = false)
    protected PatternFormat pattern;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /**
     * Constructor.
     */
    public ListOfTextColumnType() {
        super("listOfText");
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
     * Getter method for maxLength.
     * 
     * @return the maxLength
     */
    public Integer getMaxLength() {
        return maxLength;
    }

    /**
     * Setter method for maxLength.
     * 
     * @param maxLength
     *            the maxLength to set
     */
    public void setMaxLength(Integer maxLength) {
        this.maxLength = maxLength;
    }

    /**
     * Getter method for horizontalAlignment. Default value is "left".
     * 
     * @return the horizontalAlignment
     */
    public HorizontalAlignment getHorizontalAlignment() {
        // An absent alignment reads as LEFT, whereas NumberColumnType falls back to RIGHT.
        return ObjectUtils.defaultIfNull(horizontalAlignment, HorizontalAlignment.LEFT);
    }

    /**
     * Setter method for horizontalAlignment.
     * 
     * @param horizontalAlignment
     *            the horizontalAlignment to set
     */
    public void setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }

    /**
     * Returns multilined. "False" is default value.
     * 
     * @return the multilined
     */
    public boolean isMultiline() {
        // Absent means false.
        return Boolean.TRUE.equals(multiline);
    }

    /**
     * Sets multiline value.
     * 
     * @param multiline
     *            the multiline to set
     */
    public void setMultiline(final boolean multiline) {
        this.multiline = multiline;
    }

    /**
     * Returns value indicating if the value strings should be displayed in separate lines (with pipe).
     * 
     * @return true if the value strings should be displayed in separate lines (with pipe), false otherwise.
     */
    public boolean isDisplaySeparateLinesWithPipe() {
        return Boolean.TRUE.equals(displaySeparateLinesWithPipe);
    }

    /**
     * Set value indicating if the value strings should be displayed in separate lines (with pipe).
     * 
     * @param displaySeparateLinesWithPipe
     *            true if the value strings should be displayed in separate
     *            lines (with pipe), false otherwise.
     */
    public void setdisplaySeparateLinesWithPipe(final boolean displaySeparateLinesWithPipe) {
        this.displaySeparateLinesWithPipe = displaySeparateLinesWithPipe;
    }

    /**
     * Getter method for pattern.
     * 
     * @return the pattern
     */
    public PatternFormat getPattern() {
        return pattern;
    }

    /**
     * Setter method for pattern.
     * 
     * @param pattern
     *            the pattern to set
     */
    public void setPattern(PatternFormat pattern) {
        this.pattern = pattern;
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
    protected Map<String, Object> getSettings(GenerationConfiguration configurator) {
        Map<String, Object> settings = new HashMap<String, Object>();

        settings.put("maxItems", getMaxItems());
        settings.put("len", getMaxLength());
        settings.put("multiline", isMultiline());
        settings.put("displaySeparateLinesWithPipe", isDisplaySeparateLinesWithPipe());
        settings.put("horizontalAlignment", getHorizontalAlignment().value());
        // A pattern that is blank after trimming is stored as null, the same as when no pattern is
        // given.
        PatternFormat pattern = getPattern();
        settings.put("pattern", 
                (pattern != null) ? StringUtils.trimToNull(pattern.getValue()) : null);
        // Error messages are localized only when a non-blank message is present; otherwise the key
        // holds null.
        settings.put("patternErrors",
                (pattern != null && StringUtils.trimToNull(pattern.getErrorMessage()) != null) ?
                        configurator.getLocalizedValues(StringUtils.trimToNull(pattern.getErrorMessage()))
                        : null);
        settings.put("notEditable", isNotEditable());

        return settings;
    }
}
