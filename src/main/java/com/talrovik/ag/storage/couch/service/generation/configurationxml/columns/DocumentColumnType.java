/*
 * Maps a documents column's XML configuration onto CouchDB settings: a replication flag, an edit
 * flag, an optional item limit and the allowed document formats. The formats are read into a
 * sorted set of DocumentFormat constants. getSettings then turns them, through
 * getCorrectDbFormats, into a list of their value strings.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Configuration model for column type {@code documents}.
 */
@Root(strict = false)
public class DocumentColumnType extends DefaultColumnType {
    @Element(name = "replicate", required = false)
    protected Boolean replicate;
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;
    /**
     * Null when the element is absent, and stored as null.
     */
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;
    /**
     * The TreeSet orders enum constants by declaration order and drops duplicates.
     */
    @ElementList(name = "formats", entry = "format", required = false)
    protected Set<DocumentFormat> formats = new TreeSet<>();

    /**
     * Constructor.
     */
    public DocumentColumnType() {
        super("documents");
    }

    public Set<DocumentFormat> getFormats() {
        return formats;
    }

    public boolean isReplicate() {
        return Boolean.TRUE.equals(replicate);
    }

    public void setReplicate(boolean replicate) {
        this.replicate = replicate;
    }

    public boolean isNotEditable() {
        return Boolean.TRUE.equals(notEditable);
    }

    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration localizationProvider) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("replicate", isReplicate());
        // The formats key is written only when the set is non-empty; an empty set leaves the key
        // out.
        if (CollectionUtils.isNotEmpty(getFormats())) {
            settings.put("formats", getCorrectDbFormats());
        }
        settings.put("notEditable", isNotEditable());
        settings.put("maxItems", getMaxItems());

        return settings;
    }

    /**
     * Returns correct list of formats to be stored in CouchDB.
     *
     * @return correct list of formats to be stored in CouchDB
     */
    private List<String> getCorrectDbFormats() {
        // Iterates in set order, so the output follows DocumentFormat declaration order rather
        // than XML order. For example, XML listing ZIP, PDF and PDF again yields [PDF value, ZIP
        // value].
        List<String> formats = new ArrayList<>(getFormats().size());
        for (DocumentFormat format : getFormats()) {
            formats.add(format.value());
        }
        return formats;
    }
}
