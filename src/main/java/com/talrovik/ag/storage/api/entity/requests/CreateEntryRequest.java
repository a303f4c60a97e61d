/*
 * Builds a modification request that asks for a new entry. The caller's field values become the
 * content, tagged with the table id, and the data type of each field that matches a table column
 * is recorded in columnTypes. The createEntry requestType name lets Jackson read the JSON back
 * into this class.
 */
package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request type for create entry operation
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateEntryRequest extends ModificationRequest {
    public static final String SUB_TYPE = "createEntry";
    public static final String PARAM_DOC_ID = "docId";
    public static final String PARAM_CONTENT = "content";
    public static final String PARAM_COLUMN_TYPES = "columns";

    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    @JsonProperty(PARAM_CONTENT)
    private Map<String, Object> content;

    @JsonProperty(PARAM_COLUMN_TYPES)
    private Map<String, String> columnTypes;

    /** Default constructor for deserialization. */
    private CreateEntryRequest() {
        // Private, so only reflection such as Jackson's can call it; values present in the JSON
        // then overwrite the ones set here.
        super(new AgUser(), null, false);
    }

    /**
     * Constructs create entry request
     *
     * @param content     the content
     * @param table       the table
     * @param user        the user
     * @param device      the device
     * @param timeCheating the time cheating flag
     */
    public CreateEntryRequest(Map<String, Object> content, Table table, AgUser user, String device, boolean timeCheating) {
        super(user, device, timeCheating);
        // Copies the input into an insertion-ordered map, so the caller's map is left unchanged
        // and field order is kept. A null content map throws here.
        this.content = new LinkedHashMap<>(content);
        this.content.put("$tableId", table.getId());
        this.columnTypes = new HashMap<>();
        // Iterates the original map, so the added $tableId key gets no type, and keys without a
        // matching column are skipped. For example, content {name, note} with only a name column
        // gives columnTypes {name -> that column's data type id}.
        for (Map.Entry<String, Object> entry : content.entrySet()) {
            Column column = table.getColumnByFieldName(entry.getKey());
            if (column != null) {
                this.columnTypes.put(entry.getKey(), column.getDataTypeDefinitionId());
            }
        }
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public Map<String, String> getColumnTypes() {
        return columnTypes;
    }

    public void setColumnTypes(Map<String, String> columnTypes) {
        this.columnTypes = columnTypes;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }
}
