/*
 * Extends the shared user entity with Android-only data: the user's application list, an uploader
 * name, replication details, derived upload limits, account settings and custom resource tables
 * keyed by string. An instance is either built empty or copied from a plain AgUser; callers then
 * fill the Android fields through the setters. Unknown JSON properties are ignored when binding.
 */
package com.talrovik.ag.storage.api.forms;

import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.CustomResourceTable;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Extension for android user entity.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgUserAndroid extends AgUser {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list so callers can add entries without a null check, though
     * setApplications can still replace it with null.
     */
    private List<AgAppAndroid> applications = new ArrayList<AgAppAndroid>();

    private String uploadedBy;

    private ReplicationDetails replicationDetails;

    /**
     * Holds the derived per-user view built by UserLimitsAndroid from raw limits and usage, not
     * the raw UserLimits.
     */
    private UserLimitsAndroid userLimits;

    private AccountSettings accountSettings;

    private Map<String, CustomResourceTable> appCustomResourceTables;

    public AgUserAndroid() {
    }

    /**
     * Create copy from {@link AgUser}
     */
    public AgUserAndroid(AgUser agUser) {
        // Copies the eleven listed base properties through getters and setters. agUser must be
        // non-null, or this first call throws NullPointerException. The Android-specific fields
        // are not touched, so applications stays empty and the rest stay null until set.
        setId(agUser.getId());
        setRevision(agUser.getRevision());
        setUserId(agUser.getUserId());
        setCompany(agUser.getCompany());
        setEntryAcls(agUser.getEntryAcls());
        setColumnAcls(agUser.getColumnAcls());
        setUserName(agUser.getUserName());
        setLastUserIp(agUser.getLastUserIp());
        setDeveloper(agUser.isDeveloper());
        setAppSettings(agUser.getAppSettings());
        setUserLocation(agUser.getUserLocation());
    }

    public List<AgAppAndroid> getApplications() {
        return applications;
    }

    public void setApplications(List<AgAppAndroid> applications) {
        this.applications = applications;
    }

    public String getUploadedBy() {
        return uploadedBy;
    }

    public void setUploadedBy(String uploadedBy) {
        this.uploadedBy = uploadedBy;
    }

    public ReplicationDetails getReplicationDetails() {
        return replicationDetails;
    }

    public void setReplicationDetails(ReplicationDetails replicationDetails) {
        this.replicationDetails = replicationDetails;
    }

    public UserLimitsAndroid getUserLimits() {
        return userLimits;
    }

    public void setUserLimits(UserLimitsAndroid userLimits) {
        this.userLimits = userLimits;
    }

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public void setAccountSettings(AccountSettings accountSettings) {
        this.accountSettings = accountSettings;
    }

    public void setAppCustomResourceTables(Map<String, CustomResourceTable> appCustomResourceTables) {
        this.appCustomResourceTables = appCustomResourceTables;
    }

    public Map<String, CustomResourceTable> getAppCustomResourceTables() {
        return appCustomResourceTables;
    }
}
