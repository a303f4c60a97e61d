/*
 * Keeps an assignment as a list of string-keyed maps with its own id field, and converts it to and
 * from JSON through the application's shared mapper.
 */
package com.obrolio.entities.datatypes;

import lombok.SneakyThrows;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.interfaces.DtDataType;

import java.util.ArrayList;
import java.util.HashMap;

public class DtAssignment  extends ArrayList<HashMap<String, Object>> implements DtDataType {


    private static final long serialVersionUID = -6223501037001153206L;

    String id;

    public static final String ID = "id";


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns a new instance parsed from the text instead of filling this one; SneakyThrows lets
     * the mapper's checked exceptions escape without being declared.
     */
    @SneakyThrows
    public DtDataType dtFromJsonString(String jsonString) {
        return ObrolioLauncherApplication.mapper.readValue(jsonString, DtAssignment.class);
    }

    @SneakyThrows
    @Override
    public String dtToJsonString() {
        return ObrolioLauncherApplication.mapper.writeValueAsString(this);
    }
}
