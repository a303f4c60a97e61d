package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request type for delete entry operation
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeleteEntryRequest extends ModificationRequest {
    public static final String SUB_TYPE = "deleteEntry";
    public static final String PARAM_DOC_ID = "docId";

    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    /**
     * Default constructor for deserialization.
     */
    private DeleteEntryRequest() {
        // A blank AgUser satisfies the parent constructor; deserialization then fills in the
        // stored fields.
        super(new AgUser(), null, false);
    }

    /**
     * Constructs delete entry request
     *
     * @param docId        the document id
     * @param user         the user
     * @param device       the device
     * @param timeCheating the time cheating flag
     */
    public DeleteEntryRequest(String docId, AgUser user, String device, boolean timeCheating) {
        // The docId is stored as given; a null one is dropped from the JSON by NON_NULL.
        super(user, device, timeCheating);
        this.docId = docId;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }
}
