/*
 * Describes where one media item lives: a file path by default, or a database entry when built
 * with an entry id. The source type is set only by the constructors and has no setter, so it stays
 * fixed after construction. Duration, creation time, media type, file info and the renamed flag
 * are filled in afterwards through setters.
 */
package com.obrolio.entities;

public class MediaAddress {
    //general field
    private MediaType mediaType;
    private Long duration = null;
    private Long timeOfCreation = null;

    public static enum MediaSourceType {PATH, DATABASE}

    /**
     * PATH applies to the no-argument and single-string constructors; both two-argument
     * constructors switch it to DATABASE.
     */
    private MediaSourceType sourceType = MediaSourceType.PATH;
    private String mediaAddress = null;

    //db-specific field
    private String dbEntryId;

    //copy-specific field
    private FileInfo fileInfo;
    private boolean isFileRenamed;

    public MediaAddress() {
    }

    public MediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public MediaAddress(String dbEntryId, FileInfo fileInfo) {
        this.sourceType = MediaSourceType.DATABASE;
        // The address is taken from the file info's id, so fileInfo must be non-null for this
        // constructor.
        this.mediaAddress = fileInfo.getId();
        this.dbEntryId = dbEntryId;
        this.fileInfo = fileInfo;
    }

    public MediaAddress(String mediaAddress, String dbEntryId) {
        this.sourceType = MediaSourceType.DATABASE;
        this.mediaAddress = mediaAddress;
        this.dbEntryId = dbEntryId;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getTimeOfCreation() {
        return timeOfCreation;
    }

    public void setTimeOfCreation(Long timeOfCreation) {
        this.timeOfCreation = timeOfCreation;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaSourceType getMediaSourceType() {
        return sourceType;
    }

    public String getDbEntryId() {
        // An unset entry id reads as "1", so this getter never returns null; path-based addresses
        // therefore also report "1".
        return dbEntryId == null ? "1" : dbEntryId;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public String getMediaAddress() {
        return mediaAddress;
    }

    public void setMediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public boolean isFileRenamed() {
        return isFileRenamed;
    }

    public void setFileRenamed(boolean isFileRenamed) {
        this.isFileRenamed = isFileRenamed;
    }
}
