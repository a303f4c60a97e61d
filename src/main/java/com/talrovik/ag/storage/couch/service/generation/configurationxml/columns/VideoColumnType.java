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
 * Video column type definition.
 * 
 */
@Root(strict = false)
public class VideoColumnType extends DefaultColumnType {

    /** Video formats. */
    @ElementList(entry = "format", name = "formats", required = false)
    protected Set<VideoFormat> formats = new TreeSet<VideoFormat>();

    /** Whether the video is replicated. */
    @Element(name = "replicate", required = false)
    protected Boolean replicate;

    /** Field is not editable. */
    @Element(name = "notEditable", required = false)
    protected Boolean notEditable;

    /** Maximum amount of items. */
    @Element(name = "maxItems", required = false)
    protected Integer maxItems;

    /**
     * Sets column type to "video".
     */
    public VideoColumnType() {
        // The type name passed up identifies this column type in generated output.
        super("video");
    }

    /**
     * @return the formats
     */
    public Set<VideoFormat> getFormats() {
        return formats;
    }

    /**
     * @return the replicate.
     */
    public boolean isReplicate() {
        // A missing element reads as false.
        return Boolean.TRUE.equals(replicate);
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
        return Boolean.TRUE.equals(notEditable);
    }

    /**
     * @param notEditable
     *            the notEditable flag to set
     */
    public void setNotEditable(boolean notEditable) {
        this.notEditable = notEditable;
    }

    public Integer getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(Integer maxItems) {
        this.maxItems = maxItems;
    }

    /** {@inheritDoc} */
    @Override
    protected Map<String, Object> getSettings(GenerationConfiguration configuration) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("replicate", isReplicate());
        // An empty or absent format list is written as the full catalog of video MIME types, not
        // as an empty list.
        settings.put("formats", CollectionUtils.isNotEmpty(getFormats()) ? getCorrectDbFormats()
                : ColumnCatalog.videoMimeTypes());
        settings.put("notEditable", isNotEditable());
        // Unlike the flags, maxItems stays null when not configured.
        settings.put("maxItems", getMaxItems());
        return settings;
    }

    /**
     * Gets correct database format.
     * 
     * @return {@link List} of {@link String}
     */
    private List<String> getCorrectDbFormats() {
        // Iteration follows the TreeSet order, which for enum values is declaration order, so
        // output order is stable.
        List<String> correctDbFormats = new ArrayList<String>(getFormats().size());
        for (VideoFormat format : getFormats()) {
            // Formats are stored by their MIME string, for example MP4 becomes "video/mp4".
            correctDbFormats.add(format.value());
        }
        return correctDbFormats;
    }

}
