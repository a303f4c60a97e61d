/*
 * Stores one application's configuration as a document of type "configurationSet": an app id,
 * version strings, company, display name, resource application and flavour, upload details, a
 * table-to-columns map, used system application names, proxies and flags. The class-level NON_NULL
 * rule drops null fields from the JSON, while the two booleans are primitives and are always
 * written. The attachment helpers look up files in the inherited attachments map under names built
 * from appId, so appId must be set before they are called.
 */
package com.talrovik.ag.storage.api.entity;

import com.talrovik.inviu.ag.config.Flags;
import com.talrovik.inviu.ag.config.model.Section;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Collection;
import java.util.List;
import java.util.Map;

@SuppressWarnings("IfMayBeConditional")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigurationSet extends AbstractAgDocument {

    /**
     * Returned by getType, so every instance reports this value however it was built.
     */
    public static final String TYPE = "configurationSet";

    /**
     * Public key names reused by the JsonProperty annotations below, so other code can refer to
     * the same JSON keys as these fields.
     */
    public static final String APP_ID = "appId";
    public static final String COMPANY = "company";
    public static final String RESOURCE_APPLICATION = "resourceApplication";

    @JsonProperty(APP_ID)
    private String appId;
    private String shamVersion;
    private String version;
    private String minLauncherVersion;
    /**
     * NON_EMPTY goes beyond the class-level NON_NULL rule and also leaves out an empty company
     * string, so both null and "" are absent from the output.
     */
    @JsonProperty(COMPANY)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    private String company;
    
    private String displayName;

    private boolean ignoreServerGeneration;
    private String webMvc;
    /**
     * Starts as a new Flags instance, so the getter returns non-null unless setHiddenState is
     * given null.
     */
    private Flags hiddenState = new Flags();

    @JsonProperty(RESOURCE_APPLICATION)
    private String resourceApplication;
    private String resourceFlavour;

    private String uploadedBy;
    /**
     * Boxed, so an unset upload time stays null and is left out of the JSON, unlike the primitive
     * booleans.
     */
    private Long uploadedOn;

    private Map<String, List<String>> tableColumnMapping;

    private Collection<String> systemApplicationsUsed;

    private Section proxies;

    private boolean apk;

    public ConfigurationSet() {
    }

    public ConfigurationSet(final String appId) {
        this.appId = appId;
    }

    /**
     * Sets only the two key fields; everything else stays null or false until the setters run.
     */
    public ConfigurationSet(final String appId, final String company) {
        this.appId = appId;
        this.company = company;

    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public String getShamVersion() {
        return shamVersion;
    }

    public void setShamVersion(final String shamVersion) {
        this.shamVersion = shamVersion;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getMinLauncherVersion() {
        return minLauncherVersion;
    }

    public void setMinLauncherVersion(final String minLauncherVersion) {
        this.minLauncherVersion = minLauncherVersion;
    }

    public String getResourceApplication() {
        return resourceApplication;
    }

    public void setResourceApplication(final String resourceApplication) {
        this.resourceApplication = resourceApplication;
    }

    public String getResourceFlavour() {
        return resourceFlavour;
    }

    public void setResourceFlavour(final String resourceFlavour) {
        this.resourceFlavour = resourceFlavour;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(final String company) {
        this.company = company;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isIgnoreServerGeneration() {
        return ignoreServerGeneration;
    }

    public void setIgnoreServerGeneration(boolean ignoreServerGeneration) {
        this.ignoreServerGeneration = ignoreServerGeneration;
    }

    /**
     * JsonIgnore keeps this derived name out of the stored document. With appId "crm" it returns
     * "crm.zip"; a null appId gives "null.zip", because string concatenation prints null.
     */
    @JsonIgnore
    public String getAppNameAttachmentName() {
        return appId + ".zip";
    }

    /**
     * Returns null both when no attachments map exists and when the map has no entry under the zip
     * name. The null check keeps the lookup from throwing on a document without attachments.
     */
    @JsonIgnore
    public Attachment getAppNameAttachment() {
        if (super.getAttachments() != null) {
            return super.getAttachments().get(getAppNameAttachmentName());
        } else {
            return null;
        }
    }

    /**
     * Follows the zip name pattern with a ".png" suffix, so appId "crm" maps to "crm.png".
     */
    @JsonIgnore
    public String getAppIconAttachmentName() {
        return appId + ".png";
    }

    /**
     * Mirrors getAppNameAttachment for the png name and returns null when the map or the entry is
     * missing.
     */
    @JsonIgnore
    public Attachment getAppIconAttachment() {
        if (super.getAttachments() != null) {
            return super.getAttachments().get(getAppIconAttachmentName());
        } else {
            return null;
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    public Long getUploadedOn() {
        return uploadedOn;
    }

    public void setUploadedOn(Long uploadedOn) {
        this.uploadedOn = uploadedOn;
    }

    /**
     * Prints only appId, version, minLauncherVersion, company and displayName; the other fields,
     * attachments included, do not appear.
     */
    @Override
    public String toString() {
        return "ConfigurationSet{" +
                "appId='" + appId + '\'' +
                ", version='" + version + '\'' +
                ", minLauncherVersion='" + minLauncherVersion + '\'' +
                ", company='" + company + '\'' +
                ", displayName='" + displayName + '\'' +
                '}';
    }

    public Map<String, List<String>> getTableColumnMapping() {
        return tableColumnMapping;
    }

    public void setTableColumnMapping(Map<String, List<String>> tableColumnMapping) {
        this.tableColumnMapping = tableColumnMapping;
    }

    public void setWebMvc(String webMvc) {
        this.webMvc = webMvc;
    }

    public String getWebMvc() {
        return webMvc;
    }

    public void setProxies(Section proxies) {
        this.proxies = proxies;
    }

    public Section getProxies() {
        return proxies;
    }

    public Flags getHiddenState() {
        return hiddenState;
    }

    public void setHiddenState(Flags hiddenState) {
        this.hiddenState = hiddenState;
    }

    public Collection<String> getSystemApplicationsUsed() {
        return systemApplicationsUsed;
    }

    public void setSystemApplicationsUsed(Collection<String> systemApplicationsUsed) {
        this.systemApplicationsUsed = systemApplicationsUsed;
    }

    public void setApk(boolean apk) {
        this.apk = apk;
    }

    public boolean isApk() {
        return apk;
    }
}
