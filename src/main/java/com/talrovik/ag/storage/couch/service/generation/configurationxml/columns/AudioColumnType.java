/*
 * Maps an audio column definition read from XML into the settings map for the generated column.
 * Optional elements fill nullable fields. The boolean getters read absent values as false, and
 * maxItems stays null. getSettings writes the selected audio formats as MIME strings, or falls
 * back to the catalog's full audio MIME list when none are configured.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Audio column type.
 * 
 */
@Root(strict = false)
public class AudioColumnType extends DefaultColumnType {

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    /**
     * The TreeSet orders formats by the enum's declaration order and collapses duplicate entries.
     */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<AudioFormat> formats = new TreeSet<AudioFormat>();

    /** Default constructor. */
    public AudioColumnType() {
        super("audio");
    }

    /**
     * @return the formats
     */
    public Set<AudioFormat> getFormats() {
        // Returns the live set rather than a copy, and there is no setter, so code that adds
        // formats must add them to this set.
        return formats;
    }

    /**
     * @return the replicate
     */
    public boolean isReplicate() {
        return BooleanUtils.toBoolean(replicate);
    }

    /**
     * @param replicate
     *            the replicate to set
     */
    public void setReplicate(boolean replicate) {
        this.replicate = replicate;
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
     * Max item count for column. 
     * @return the maxItems
     */
    public Integer getMaxItems() {
        return maxItems;
    }

    /**
     * @param maxItems
     *            the maxItems to set
     */
    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        HashMap<String, Object> settings = new HashMap<String, Object>();
        settings.put("replicate", isReplicate());
        // A null or empty format set falls back to ColumnCatalog.audioMimeTypes(). Otherwise only
        // the configured formats are listed; for example, {AUDIO_MP4} becomes ["audio/mp4"].
        settings.put("formats", CollectionUtils.isNotEmpty(getFormats()) ? getCorrectDbFormats() : ColumnCatalog.audioMimeTypes());
        settings.put("notEditable", isNotEditable());
        // Written as null when the element is absent, because no default is applied.
        settings.put("maxItems", getMaxItems());
        return settings;
    }

    /**
     * Converts each enum to its value() string in the set's iteration order, sizing the list to
     * the set up front.
     */
    private List<String> getCorrectDbFormats() {
        List<String> list = new ArrayList<String>(getFormats().size());
        for(AudioFormat format : getFormats()) {
            list.add(format.value());
        }
        return list;
    }

}
