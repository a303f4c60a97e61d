/*
 * Holds an active flag for one resource application and flavour under one app id, together with
 * the reason recorded for the last change of that flag. It is a plain value class with no JSON
 * annotations.
 */
package com.talrovik.ag.storage.api.entity;

public class CustomResourceTable {

    private String resourceApplication;
    private String appId;
    private boolean active;
    private String resourceFlavour;
    private String toggleReason;

    public String getResourceApplication() {
        return resourceApplication;
    }

    public void setResourceApplication(String resourceApplication) {
        this.resourceApplication = resourceApplication;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * This is the only way to change active, and it always overwrites toggleReason as well, so the
     * reason is replaced on every change. There is no separate setter for the reason.
     */
    public void setActive(boolean active, String toggleReason) {
        this.active = active;
        this.toggleReason = toggleReason;
    }

    public void setResourceFlavour(String resourceFlavour) {
        this.resourceFlavour = resourceFlavour;
    }

    public String getResourceFlavour() {
        return resourceFlavour;
    }

    public String getToggleReason() {
        return toggleReason;
    }

    /**
     * Writes each field as name=value followed by a semicolon, for example
     * active=true;appId=a1;resourceApplication=r;resourceFlavour=f;toggleReason=null;
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("active=").append(active);
        sb.append(';');
        sb.append("appId=").append(appId);
        sb.append(';');
        sb.append("resourceApplication=").append(resourceApplication);
        sb.append(';');
        sb.append("resourceFlavour=").append(resourceFlavour);
        sb.append(';');
        sb.append("toggleReason=").append(toggleReason);
        sb.append(';');
        return sb.toString();
    }
}
