/*
 * Holds what was read from one tag: its id and text content from construction, plus an optional
 * tag type, tech list and per-record-type parameters. The service's worker thread may fill in the
 * content later through setContent. The nested record map is created on the first putRecord, so
 * getRecordMap returns null until then.
 */
package com.obrolio.android.nfcservice;

import java.util.HashMap;

public class NfcTagInfo {
    private String tagId;
    private String content;
    private String tagType;
    private String[] techList;
    //map of string maps. Each string map associated with some record type. Record type -> (parameter name, parameter value)
    //if record type not set, then there no associated parameters for it
    private HashMap<String, HashMap<String, String>> recordMap;

    public NfcTagInfo(String tagId, String content) {
        this.tagId = tagId;
        this.content = content;
    }

    public String getTagType() {
        return tagType;
    }

    public void setTagType(String tagTypes) {
        this.tagType = tagTypes;
    }

    public String[] getTechList() {
        return techList;
    }

    public void setTechList(String[] techList) {
        this.techList = techList;
    }

    /**
     * Creates the outer and inner maps on demand; a second value for the same type and parameter
     * name replaces the first.
     */
    public void putRecord(String recordType, String paramName, String paramValue) {
        if (recordMap == null) {
            recordMap = new HashMap<>();
        }
        if (recordMap.get(recordType) == null) {
            recordMap.put(recordType, new HashMap<String, String>());
        }
        recordMap.get(recordType).put(paramName, paramValue);
    }

    /**
     * Returns null when no records exist, the type is unknown or the parameter is absent.
     */
    public String getRecord(String recordType, String recordParameter) {
        if (recordMap == null){
            return null;
        }
        if (recordMap.get(recordType) == null){
            return null;
        }
        if (recordMap.get(recordType).get(recordParameter) == null){
            return null;
        }
        return recordMap.get(recordType).get(recordParameter);
    }

    public HashMap<String, HashMap<String, String>> getRecordMap() {
        return recordMap;
    }

    public String getTagId() {
        return tagId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
