/*
 * Describes a request to confirm one column of a document remotely by mail. It carries the
 * document id, the column's field name, the mail receiver, the subject and the body, plus three
 * texts for the success, no-longer-possible and retry outcomes. The constructor fills only the
 * first five, so the three outcome texts stay null until their setters run or the JSON supplies
 * them. Jackson maps the remoteConfirm requestType to this class.
 */
package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request type for remote confirm operation
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RemoteConfirmRequest extends ModificationRequest {
    /**
     * Must stay equal to the name registered for this class in the subtype list of
     * ModificationRequest.
     */
    public static final String SUB_TYPE = "remoteConfirm";
    public static final String PARAM_DOC_ID = "docId";
    public static final String PARAM_COLUMN_FIELD_NAME = "columnFieldName";
    public static final String PARAM_MAIL_RECEIVER = "mailReceiver";
    public static final String PARAM_CONFIRM_SUCCESS_TEXT = "confirmSuccessText";
    public static final String PARAM_CONFIRM_NO_LONGER_POSSIBLE_TEXT = "confirmNoLongerPossibleText";
    public static final String PARAM_CONFIRM_RETRY_TEXT = "confirmRetryText";
    public static final String PARAM_SUBJECT = "subject";
    /**
     * These names are the JSON keys, so renaming one breaks the reading of documents already
     * written with the old key.
     */
    public static final String PARAM_BODY = "body";

    @JsonProperty(PARAM_DOC_ID)
    private String docId;

    @JsonProperty(PARAM_COLUMN_FIELD_NAME)
    private String columnFieldName;

    @JsonProperty(PARAM_MAIL_RECEIVER)
    private String mailReceiver;

    @JsonProperty(PARAM_BODY)
    private String body;

    @JsonProperty(PARAM_SUBJECT)
    private String subject;

    @JsonProperty(PARAM_CONFIRM_SUCCESS_TEXT)
    private String confirmSuccessText;

    @JsonProperty(PARAM_CONFIRM_NO_LONGER_POSSIBLE_TEXT)
    private String confirmNoLongerPossibleText;

    @JsonProperty(PARAM_CONFIRM_RETRY_TEXT)
    private String confirmRetryText;

    /**
     * Default constructor for deserialization.
     */
    private RemoteConfirmRequest() {
        // Private, so it is reachable only through reflection such as Jackson's. The inherited
        // user fields come from the placeholder user until the JSON overwrites them.
        super(new AgUser(), null, false);
    }

    /**
     * Constructs remote confirm request
     *
     * @param docId             the document id
     * @param columnFieldName   the column field name
     * @param mailReceiver      the mail receiver
     * @param subject           the email subject
     * @param body              the email body
     * @param user              the user
     * @param device            the device
     * @param timeCheating      the time cheating flag
     */
    public RemoteConfirmRequest(String docId, String columnFieldName, String mailReceiver, String subject,
                                String body, AgUser user, String device, boolean timeCheating) {
        // The constructor takes subject before body but assigns body first. The order of
        // assignment has no effect; only the parameter order matters to callers.
        super(user, device, timeCheating);
        this.docId = docId;
        this.columnFieldName = columnFieldName;
        this.mailReceiver = mailReceiver;
        this.body = body;
        this.subject = subject;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getColumnFieldName() {
        return columnFieldName;
    }

    public void setColumnFieldName(String columnFieldName) {
        this.columnFieldName = columnFieldName;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMailReceiver() {
        return mailReceiver;
    }

    public void setMailReceiver(String mailReceiver) {
        this.mailReceiver = mailReceiver;
    }

    /**
     * Returns null when no outcome text was set, and with NON_NULL inclusion such a field is left
     * out of the written JSON.
     */
    public String getConfirmSuccessText() {
        return confirmSuccessText;
    }

    public void setConfirmSuccessText(String confirmSuccessText) {
        this.confirmSuccessText = confirmSuccessText;
    }

    public String getConfirmNoLongerPossibleText() {
        return confirmNoLongerPossibleText;
    }

    public void setConfirmNoLongerPossibleText(String confirmNoLongerPossibleText) {
        this.confirmNoLongerPossibleText = confirmNoLongerPossibleText;
    }

    public String getConfirmRetryText() {
        return confirmRetryText;
    }

    public void setConfirmRetryText(String confirmRetryText) {
        this.confirmRetryText = confirmRetryText;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns the constant rather than a field, so neither setters nor input JSON can change the
     * subtype.
     */
    @Override
    public String getSubType() {
        return SUB_TYPE;
    }
}
