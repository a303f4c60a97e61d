package com.talrovik.ag.storage.couch.service.generation.configurationxml.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Transient;

/**
 * Base filter definition.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSubTypes({
    // The JSON "type" property picks the subclass by its SUB_TYPE name; a new filter subclass must
    // be registered here to be read back.
    @JsonSubTypes.Type(value = ReplicationFilterType.class, name = ReplicationFilterType.SUB_TYPE),
    @JsonSubTypes.Type(value = PurgeFilterType.class, name = PurgeFilterType.SUB_TYPE) })
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = BaseFilterType.PARAM_SUBTYPE)
public abstract class BaseFilterType {

    /** Filter subtype parameter name. */
    public static final String PARAM_SUBTYPE = "type";
    /** String id of this filter. */
    @Attribute(name = "id", required = false)
    protected String id;

    /** Parent application ID. */
    @Element(name = "obrolioApp", required = false)
    protected ObrolioAppType obrolioApp;

    /** Parent applications ID. */
    @Element(name = "appId", required = false)
    protected ObrolioAppType appId;
    
    /** Table ID is in... */
    @Element(name = "condition", required = false)
    protected String condition;

    /** Table IDs. */
    @ElementList(entry = "tableId", name = "tables", required = false, empty = false)
    protected List<String> tables;

    /** Relevant app version */
    @Attribute(name = "version", required = false)
    protected String version;
    
    /**
     * Gets String id of this filter.
     * 
     * @return String id of this filter.
     */
    public String getId() {
        // Returns null when the id attribute is absent.
        return id;
    }

    /**
     * Sets String id of this filter.
     * 
     * @param id
     *            String id of this filter.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Gets Parent applications ID.
     * 
     * @return Parent application ID.
     */
    @Deprecated
    public ObrolioAppType getObrolioApps() {
        // appId takes precedence; obrolioApp is read only when appId is absent, so either XML
        // element name works.
        return appId != null ? appId : obrolioApp;
    }

    /**
     * Sets Parent application ID.
     * 
     * @param obrolioApp
     *            Parent application ID.
     */
    @Deprecated
    public void setObrolioApps(ObrolioAppType obrolioApp) {
        this.obrolioApp = obrolioApp;

        // Both fields are set so either getter returns the same value afterwards.
        this.appId = obrolioApp;
    }

    /**
     * Gets Parent application ID.
     * 
     * @return Parent application ID.
     */
    public ObrolioAppType getAppId() {
        // Same precedence as the deprecated getter: appId first, then obrolioApp.
        return appId != null ? appId : obrolioApp;
    }

    /**
     * Sets Parent application ID.
     * 
     * @param appId
     *            Parent application ID.
     */
    public void setAppId(ObrolioAppType appId) {
        this.appId = appId;

        // Kept in step with obrolioApp so an older value cannot resurface through the fallback.
        this.obrolioApp = appId;
    }

    /**
     * Gets Table ID is in...
     * 
     * @return Table ID is in...
     */
    public String getCondition() {
        return condition;
    }

    /**
     * Sets Table ID is in...
     * 
     * @param condition
     *            Table ID is in...
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * Gets Table IDs.
     * 
     * @return Table IDs.
     */
    public List<String> getTables() {
        // Returns null rather than an empty list when the tables element is absent.
        return tables;
    }

    /**
     * Sets Table IDs.
     * 
     * @param tables
     *            Table IDs.
     */
    public void setTables(List<String> tables) {
        this.tables = tables;
    }

    /**
     * Filter subtype stored in configuration.
     * 
     * @return expected subtype.
     */
    @JsonProperty(PARAM_SUBTYPE)
    @Transient
    public abstract String getSubType();

}
