/*
 * Contract for values that serialize to a JSON string and rebuild themselves from one.
 */
package com.obrolio.entities.datatypes.interfaces;

public interface DtDataType {
    public String dtToJsonString();
    public DtDataType dtFromJsonString(String jsonString);
}
