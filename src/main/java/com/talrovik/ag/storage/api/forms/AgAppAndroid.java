/*
 * Holds one Android application's metadata as a bean that ignores unknown JSON properties: names,
 * three version strings, a file name, a per-locale display-name map and several flags. Values come
 * in through the all-fields constructor or the setters. getDisplayNameByLocale picks a localized
 * name and falls back to displayName. equals and hashCode both use the same seven nullable fields
 * plus apk, so the two stay consistent for hash-based collections. hidden, isInstalled and
 * systemManagedUserApp are left out of both.
 */
package com.talrovik.ag.storage.api.forms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Class used to hold information about android application data.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgAppAndroid {

    private String version;
    private String shamVersion;
    private String minLauncherVersion;
    private String filename;
    private String name;
    private String displayName;
    /**
     * Keyed by the locale string that getDisplayNameByLocale receives; when the map is null, the
     * default displayName is always returned.
     */
    private Map<String, String> displayNameI18n;
    /**
     * The all-fields constructor does not set this, so it starts false there and only
     * setIsInstalled changes it.
     */
    private boolean isInstalled;
    private boolean hidden;
    /**
     * systemManagedUserApp and apk have getters but no setters in this class; the all-fields
     * constructor is the only shown code that assigns them.
     */
    private boolean systemManagedUserApp;
    private boolean apk;

    public AgAppAndroid() {
    }

    public boolean isApk() {
        return apk;
    }

    /**
     * Sets every field except isInstalled, which stays false. The parameter order differs from the
     * field order: name comes first and filename follows the i18n map, so positional calls must
     * follow this signature.
     */
    public AgAppAndroid(String name, String version, String shamVersion, String minLauncherVersion, String displayName,
            Map<String, String> displayNameI18n, String filename, boolean hidden, boolean systemManagedUserApp, boolean apk) {
        this.name = name;
        this.version = version;
        this.shamVersion = shamVersion;
        this.minLauncherVersion = minLauncherVersion;
        this.displayName = displayName;
        this.displayNameI18n = displayNameI18n;
        this.filename = filename;
        this.hidden = hidden;
        this.systemManagedUserApp = systemManagedUserApp;
        this.apk = apk;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMinLauncherVersion() {
        return minLauncherVersion;
    }

    public void setMinLauncherVersion(String minLauncherVersion) {
        this.minLauncherVersion = minLauncherVersion;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Map<String, String> getDisplayNameI18n() {
        return displayNameI18n;
    }

    public void setDisplayNameI18n(Map<String, String> displayNameI18n) {
        this.displayNameI18n = displayNameI18n;
    }
    /** 
     * @return localized display name of application.<br> 
     * If there is no localized displayName specified it will return 
     * the default display name. 
     */ 
    public String getDisplayNameByLocale(String locale) {
        String result = getDisplayName();
        // The localized value wins only when locale and the map are both non-null and the entry is
        // neither null nor empty. For example, with map {de=Karte}, locale "de" gives "Karte",
        // while locale "fr" or an entry of "" falls back to displayName, which may itself be null.
        if ((locale != null) && (displayNameI18n != null) && StringUtils.isNotEmpty(displayNameI18n.get(locale))) {
            result = displayNameI18n.get(locale);
        }
        return result;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean getIsInstalled() {
        return isInstalled;
    }

    public void setIsInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean setHidden) {
        hidden = setHidden;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals
        // an AgAppAndroid, which keeps equals symmetric.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        AgAppAndroid that = (AgAppAndroid) o;

        // Each nullable field is compared null-safely: two nulls match, and a null against a value
        // does not.
        if (displayName != null ? !displayName.equals(that.displayName) : that.displayName != null) {
            return false;
        }

        if (displayNameI18n != null ? !displayNameI18n.equals(that.displayNameI18n) : that.displayNameI18n != null) {
            return false;
        }

        if (filename != null ? !filename.equals(that.filename) : that.filename != null) {
            return false;
        }

        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        if (version != null ? !version.equals(that.version) : that.version != null) {
            return false;
        }

        if (minLauncherVersion != null ? !minLauncherVersion.equals(that.minLauncherVersion)
                : that.minLauncherVersion != null) {
            return false;
        }
        if (shamVersion != null ? !shamVersion.equals(that.shamVersion)
                : that.shamVersion != null) {
            return false;
        }

        if (apk != that.apk) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields equals checks, multiplying by 31 at each step, so equal objects
        // get equal hashes; apk adds 1 or 0. Integer overflow just wraps, which only changes the
        // hash value.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (minLauncherVersion != null ? minLauncherVersion.hashCode() : 0);
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (displayNameI18n != null ? displayNameI18n.hashCode() : 0);
        result = 31 * result + (filename != null ? filename.hashCode() : 0);
        result = 31 * result + (shamVersion != null ? shamVersion.hashCode() : 0);
        result = 31 * result + (apk ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // The label reads AgApp, and the output shows name, the three version fields, both
        // display-name fields and filename, but not apk, hidden, isInstalled or
        // systemManagedUserApp.
        return "AgApp{" + "name='" + name + '\'' + ", version=" + version + ", shamVersion=" + shamVersion + 
            ", minLauncherVersion=" + minLauncherVersion + ", displayName='" + displayName + '\''
                + ", displayNameI18n='" + displayNameI18n + '\'' + ", filename='" + filename + '\'' + '}';
    }

    public String getShamVersion() {
        return shamVersion;
    }

    public void setShamVersion(String shamVersion) {
        this.shamVersion = shamVersion;
    }

    public boolean isSystemManagedUserApp() {
        return systemManagedUserApp;
    }
}
