/*
 * Serves as the base of all request documents stored with type request. The public constructor
 * stamps each request with the acting user's id and company, the device, the time-cheating flag
 * and the current time, and each subclass adds its own payload and names itself through
 * getSubType. On reading, Jackson picks the subclass from the requestType property using the name
 * table below, so a new request class must be added there under a unique name. processedRequests
 * and ready stay at zero and false until their setters run or the JSON supplies them.
 */
package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AbstractAgDocument;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Base class for request documents.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "requestType", include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        // Each name must match what the subclass returns from getSubType, or a written document
        // cannot be read back as the same class. CommandExecutionRequest is registered under a
        // literal name rather than a constant.
        @JsonSubTypes.Type(name = CreateEntryRequest.SUB_TYPE, value = CreateEntryRequest.class),
        @JsonSubTypes.Type(name = UpdateEntryRequest.SUB_TYPE, value = UpdateEntryRequest.class),
        @JsonSubTypes.Type(name = DeleteEntryRequest.SUB_TYPE, value = DeleteEntryRequest.class),
        @JsonSubTypes.Type(name = "commandExecution", value = CommandExecutionRequest.class),
        @JsonSubTypes.Type(name = ReportGeneratorRequest.SUB_TYPE, value = ReportGeneratorRequest.class),
        @JsonSubTypes.Type(name = RemoteConfirmRequest.SUB_TYPE, value = RemoteConfirmRequest.class)
})
public abstract class ModificationRequest extends AbstractAgDocument {
    public static final String TYPE = "request";
    public static final String PARAM_PROCESSED_REQUESTS = "processedRequests";
    public static final String PARAM_READY = "ready";
    public static final String PARAM_SUBTYPE = "requestType";
    public static final String PARAM_DEVICE = "device";
    public static final String PARAM_ACTOR_ID = "userId";
    public static final String PARAM_ACTOR_COMPANY = "company";
    public static final String PARAM_ACTION_TIMESTAMP = "timestamp";
    public static final String PARAM_TIME_CHEATING = "timeCheating";

    // Starts at zero and nothing here increments it, so callers set it explicitly.
    @JsonProperty(PARAM_PROCESSED_REQUESTS)
    private long processedRequests;

    @JsonProperty(PARAM_READY)
    private boolean ready;

    @JsonProperty(PARAM_DEVICE)
    private String device;

    @JsonProperty(PARAM_ACTOR_ID)
    private String userId;

    @JsonProperty(PARAM_ACTOR_COMPANY)
    private String company;

    @JsonProperty(PARAM_ACTION_TIMESTAMP)
    private long timestamp;

    @JsonProperty(PARAM_TIME_CHEATING)
    private boolean timeCheating;

    /** Default constructor for deserialization. */
    private ModificationRequest() {
    }

    /**
     * Constructs modification request object using provided AgUser, device and timeCheating flag
     *
     * @param user the user
     * @param device the device
     * @param timeCheating  the time cheating flag
     */
    public ModificationRequest(AgUser user, String device, boolean timeCheating) {
        this.device = device;
        // The user must not be null, since its id and company are read here.
        this.userId = user.getUserId();
        this.company = user.getCompany();
        // Holds wall-clock milliseconds since the epoch at construction. A deserialized request
        // keeps this value only when its JSON has no timestamp, because Jackson sets properties
        // after the constructor runs.
        this.timestamp = System.currentTimeMillis();
        this.timeCheating = timeCheating;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setProcessedRequests(long processedRequests) {
        this.processedRequests = processedRequests;
    }

    public long getProcessedRequests() {
        return processedRequests;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isTimeCheating() {
        return timeCheating;
    }

    public void setTimeCheating(boolean timeCheating) {
        this.timeCheating = timeCheating;
    }

    /**
     * Gets the request type identifier.
     *
     * @return The request type identifier.
     */
    @JsonProperty(PARAM_SUBTYPE)
    public abstract String getSubType();

    // Final, so every subclass reports the same document type and is told apart only by its
    // subtype.
    @Override
    public final String getType() {
        return TYPE;
    }
}
