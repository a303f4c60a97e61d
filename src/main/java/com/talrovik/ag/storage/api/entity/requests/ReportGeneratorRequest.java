package com.talrovik.ag.storage.api.entity.requests;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Request type for report generator event
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportGeneratorRequest extends ModificationRequest {
    /**
     * This must match the name registered in ModificationRequest's JsonSubTypes or stored requests
     * can't be read back.
     */
    public static final String SUB_TYPE = "reportGenerator";
    public static final String PARAM_REPORT_ID = "reportId";
    public static final String PARAM_PARAM = "params";

    @JsonProperty(PARAM_REPORT_ID)
    private String reportId;

    /**
     * The parameters are kept as one opaque string; this class does not parse them.
     */
    @JsonProperty(PARAM_PARAM)
    private String params;

    /** Default constructor for deserialization. */
    private ReportGeneratorRequest() {
        // Blank user for deserialization; the stored fields overwrite the defaults.
        super(new AgUser(), null, false);
    }

    /**
     * Constructs request report generation request object
     *
     * @param reportId     the report id
     * @param params       the report parameters
     * @param user         the user
     * @param device       the device
     * @param timeCheating the time cheating flag
     */
    public ReportGeneratorRequest(String reportId, String params, AgUser user, String device, boolean timeCheating) {
        // Report id and params are stored unchecked; null values are omitted on write.
        super(user, device, timeCheating);
        this.reportId = reportId;
        this.params = params;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String getSubType() {
        return SUB_TYPE;
    }
}
