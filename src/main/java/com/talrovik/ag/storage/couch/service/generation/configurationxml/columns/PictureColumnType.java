/*
 * Reads the XML configuration of a picture column and builds its settings map. Optional flags read
 * as false when absent, and the allowed formats are sent as a list of MIME strings. When no format
 * is configured, getSettings falls back to the list from ColumnCatalog.imageMimeTypes instead of
 * sending an empty list.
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
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Class which represents picture column type configuration
 * <p/>
 *
 */
@Root(strict = false)
public class PictureColumnType extends DefaultColumnType {

    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    /**
     * Set of allowed formats, so a format repeated in the XML yields a single entry.
     */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<PictureFormat> formats;

    /**
     * Starting with an empty TreeSet keeps getFormats non-null on a freshly built object. A
     * TreeSet orders enum constants by declaration order, so JPEG comes before PNG.
     */
    public PictureColumnType() {
        super("pictures");
        this.formats = new TreeSet<PictureFormat>();
    }

    public Set<PictureFormat> getFormats() {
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

    /**
     * A null or empty format set counts as not configured.
     */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration config) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("replicate", isReplicate());
        settings.put("formats", CollectionUtils.isNotEmpty(getFormats())
                ? getCorrectDbFormats() : ColumnCatalog.imageMimeTypes());
        settings.put("notEditable", isNotEditable());
        settings.put("maxItems", getMaxItems());

        return settings;
    }

    /**
     * Maps each PictureFormat to its MIME string in the set's iteration order, so {JPEG, PNG}
     * gives [image/jpeg, image/png]. The list is sized to the set up front.
     */
    private List<String> getCorrectDbFormats() {
        List<String> formats = new ArrayList<String>(getFormats().size());
        for (PictureFormat format : getFormats()) {
            formats.add(format.value());
        }
        return formats;
    }
}
