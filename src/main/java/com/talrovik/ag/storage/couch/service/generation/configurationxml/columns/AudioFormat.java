package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumValue;
import com.talrovik.ag.storage.api.setting.enums.EnumLookup;

/**
 * Possible audio formats.
 * 
 */
public enum AudioFormat implements EnumValue {

    /** Audio mp4 format. */
    AUDIO_MP4("audio/mp4"),
    /** Video mp4 format. */
    VIDEO_MP4("video/mp4");

    private final String value;

    AudioFormat(String value) {
        this.value = value;
    }

    /** {@inheritDoc} */
    @Override
    public String value() {
        // The MIME string that is written to the database settings.
        return this.value;
    }

    /**
     * Convert from string to enum.
     * 
     * @param value
     *            Value as a string
     * @return Audio format enum based on passed in string
     */
    public static AudioFormat fromValue(String value) {
        // Lookup goes by MIME string, not by constant name.
        return EnumLookup.fromValue(AudioFormat.class, value, true);
    }
}
