/*
 * Describes a stored file as a document of type "file". It holds the file's name, company, column
 * type, owner, thumbnail id, timestamp and flags, and the file data sits in the inherited
 * attachments map. Several fields are written under fixed JSON keys such as "$company".
 * getAttachmentsSize totals the lengths of the attachments and is itself left out of the JSON.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.collections4.MapUtils;

@SuppressWarnings("UnusedDeclaration")
public class FileContainer extends AbstractAgDocument {

    public static final String TYPE = "file";

    /**
     * JSON key names for the annotated fields, kept public so other code can match the stored
     * keys.
     */
    public static final String COMPANY = "$company";
    public static final String COLUMN_TYPE = "columnType";
    public static final String FILE_OWNER = "fileOwner";

    private String fileName;
    @JsonProperty(COMPANY)
    private String company;
    /**
     * Still read and written under "$replicateFile" although deprecated, so stored documents keep
     * this value.
     */
    @JsonProperty(value = "$replicateFile")
    @Deprecated
    private boolean replicateFile;
    @JsonProperty(COLUMN_TYPE)
    private String columnType;
    @JsonProperty(FILE_OWNER)
    private FileOwner fileOwner;
    private boolean ignoreSize;
    private String thumbnailId;
    /**
     * Primitive starting at 0, so an unset timestamp reads as 0 rather than null.
     */
    private long timestamp = 0L;

    public FileContainer() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public boolean isReplicateFile() {
        return replicateFile;
    }

    public void setReplicateFile(final boolean replicateFile) {
        this.replicateFile = replicateFile;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    public FileOwner getFileOwner() {
        return fileOwner;
    }

    public void setFileOwner(FileOwner fileOwner) {
        this.fileOwner = fileOwner;
    }

    public boolean isIgnoreSize() {
        return ignoreSize;
    }

    public void setIgnoreSize(boolean ignoreSize) {
        this.ignoreSize = ignoreSize;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Sums getContentLength over every attachment. emptyIfNull turns a missing map into an empty
     * one, so the result is 0 instead of an exception. Two attachments of 100 and 250 give 350.
     */
    @JsonIgnore
    public long getAttachmentsSize() {
        long size = 0L;
        for (Attachment attachment : MapUtils.emptyIfNull(getAttachments()).values()) {
            size += attachment.getContentLength();
        }
        return size;
    }

    @Override
    public String toString() {
        return "FileContainer{" +
                "thumbnailId='" + thumbnailId + '\'' +
                ", company='" + company + '\'' +
                ", fileOwner=" + fileOwner +
                ", attachments=" + getAttachments() +
                '}';
    }

    /**
     * Passes the call straight to the superclass without change.
     */
    @Override
    public void setAnonymous(String name, Object value) {
        super.setAnonymous(name, value);
    }
}
