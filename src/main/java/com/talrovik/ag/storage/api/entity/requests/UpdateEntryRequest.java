/*
 * Builds a modification request that changes the existing entry identified by docId. Like the
 * create request, it copies the field values into content with the table id added and records
 * column data types. It can also carry earlier requests in prevRequests, which are read
 * polymorphically through the requestType of ModificationRequest, so the list may mix request
 * kinds.
 */
package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request type for update entry operation
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateEntryRequest extends ModificationRequest {
    public static final String SUB_TYPE = "updateEntry";
    public static final String PARAM_DOC_ID = "docId";
    public static final String PARAM_CONTENT = "content";
    public static final String PARAM_COLUMN_TYPES = "columns";
    public static final String PARAM_PREVIOUS_MODIFICATION_REQUESTS = "prevRequests";

    /**
     * Not set by the constructor, so it stays null, and is left out of the JSON, until
     * setPreviousRequests runs or the document supplies it.
     */
    @JsonProperty(PARAM_PREVIOUS_MODIFICATION_REQUESTS)
    private List<ModificationRequest> previousRequests;

    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    @JsonProperty(PARAM_CONTENT)
    private Map<String, Object> content;

    @JsonProperty(PARAM_COLUMN_TYPES)
    private Map<String, String> columnTypes;

    /** Default constructor for deserialization. */
    private UpdateEntryRequest() {
        super(new AgUser(), null, false);
    }

    /**
     * Constructs update entry request
     *
     * @param docId        the document id
     * @param content      the content
     * @param table        the table
     * @param user         the user
     * @param device       the device
     * @param timeCheating the time cheating flag
     */
    public UpdateEntryRequest(String docId, Map<String, Object> content, Table table, AgUser user, String device, boolean timeCheating) {
        super(user, device, timeCheating);

        this.docId = docId;
        // The copy keeps field order and leaves the caller's map unchanged. The $tableId value
        // replaces any value already stored under that key in the content.
        this.content = new LinkedHashMap<>(content);
        this.content.put("$tableId", table.getId());
        this.columnTypes = new HashMap<>();
        // Types are taken from the original map, and keys with no matching column are skipped. For
        // example, content {a, b} where only a matches a column gives columnTypes {a -> that
        // column's data type id}.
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

    public List<ModificationRequest> getPreviousRequests() {
        return previousRequests;
    }

    public void setPreviousRequests(List<ModificationRequest> previousRequests) {
        this.previousRequests = previousRequests;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }
}
