/*
 * Maps the media type ids used in layouts to two constants; getMediaTypeByValue scans them in
 * declaration order.
 */
package com.obrolio.entities;

/**
 * Kind of a recorded media item, named in layouts by its value, for example gn:mediaType="audio".
 */
public enum MediaType {
    AUDIO("audio"),
    VIDEO("video");

    private String value = null;

    private MediaType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches the value exactly and case-sensitively. Returns null for unknown or null input.
     */
    public static MediaType getMediaTypeByValue(String value) {
        for (MediaType mediaType : MediaType.values()) {
            // A constant's value is never null, so a null argument matches nothing and null is
            // returned, as it is for "Audio" with a capital letter.
            if (mediaType.getValue().equals(value)) {
                return mediaType;
            }
        }
        return null;
    }
}
