/*
 * Holds one file reference of a media column as two ids, filled through the setters when the JSON
 * is read. thumbnailId stays null for a file without a thumbnail.
 */
package com.obrolio.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One file entry of a media column: the id of the file document and of its thumbnail, if any.
 * Other entries stored with the file are not kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo {
    private String id;
    private String thumbnailId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public void setThumbnailId(String thumbnailId) {
        this.thumbnailId = thumbnailId;
    }
}
