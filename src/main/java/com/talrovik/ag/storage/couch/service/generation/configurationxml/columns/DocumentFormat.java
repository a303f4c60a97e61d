/*
 * Lists the document formats a documents column may allow. Each format is tied to a media type
 * string, returned by value(), and to a list of file extensions. DocumentColumnType stores value()
 * for each chosen format, and fromValue maps such a string back to its constant through
 * EnumLookup.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import com.talrovik.ag.storage.api.setting.enums.EnumLookup;
import com.talrovik.ag.storage.api.setting.enums.EnumValue;

import java.util.Collections;
import java.util.List;

/**
 * Enumeration which defines allowed document formats.
 */
public enum DocumentFormat implements EnumValue {
    /**
     * Each constant has exactly one extension, wrapped by Collections.singletonList, which cannot
     * be modified. Declaration order here is also the sort order of the TreeSet in
     * DocumentColumnType.
     */
    PDF("application/pdf", Collections.singletonList("pdf")), XLS("application/vnd.ms-excel", Collections.singletonList("xls")),
    CSV("text/csv", Collections.singletonList("csv")), DOC("application/msword", Collections.singletonList("doc")),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", Collections.singletonList("xlsx")),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", Collections.singletonList("docx")),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", Collections.singletonList("pptx")),
    PPT("application/vnd.ms-powerpoint", Collections.singletonList("ppt")), XML("text/xml", Collections.singletonList("xml")),
    EML("message/rfc822", Collections.singletonList("eml")), BZ("application/x-bzip", Collections.singletonList("bz")),
    BZ2("application/x-bzip2", Collections.singletonList("bz2")), GZ("application/x-gzip", Collections.singletonList("gz")),
    ZIP("application/zip", Collections.singletonList("zip"));

    private final String value;
    /**
     * extensions() returns this same list instance on every call.
     */
    private List<String> extensions;

    DocumentFormat(String value, List<String> extensions) {
        this.value = value;
        this.extensions = extensions;
    }

    @Override
    public String value() {
        return this.value;
    }

    /**
     * Returns list of possible extensions
     * @return list of possible extensions
     */
    public List<String> extensions() {
        return extensions;
    }

    /**
     * Convert from string to enumeration.
     *
     * @param v string to convert
     * @return converted enumeration instance
     */
    public static DocumentFormat fromValue(String v) {
        // Delegates to the shared EnumLookup with this enum's class; what the third argument
        // changes is decided there.
        return EnumLookup.fromValue(DocumentFormat.class, v, true);
    }
}
