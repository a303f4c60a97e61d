/*
 * Simple XML binding for the configuration root element: it maps the tables, roles, filters,
 * plugins and proxies children plus four attributes onto fields, and ignores unknown content
 * because the root is non-strict. After parsing, toTableTemplates turns each table element into a
 * TableTemplate using a generation configuration, and getHiddenState bundles the three hidden
 * attributes into a Flags value. Lists start empty in the constructor, so an absent optional list
 * element leaves an empty list rather than null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.PurgeFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.BasePluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.ScheduledPluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggeredMultiPluginType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.TriggeredPluginType;
import com.talrovik.inviu.ag.config.Flags;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * Root element of the configuration XML.
 */
@Root(name = "configuration", strict = false)
@Namespace(reference = Constants.NAMESPACE)
public class ConfigurationType {

    /**
     * Each list sits inside a wrapper element with one named child per item. required=false lets
     * the wrapper be absent, and empty=false keeps an empty list from being written out.
     */
    @ElementList(name = "tables", entry = "table", required = false, empty = false)
    protected List<TableType> tables;

    @ElementList(name = "roles", entry = "role", required = false, empty = false)
    protected List<RoleType> roles;

    @ElementList(name = "replicationFilters", entry = "replicationFilter", required = false, empty = false)
    protected List<ReplicationFilterType> replicationFilters;

    @ElementList(name = "purgeFilters", entry = "purgeFilter", required = false, empty = false)
    protected List<PurgeFilterType> purgeFilters;

    /**
     * Plugin entries sit under a plugins element, and the child element name picks the class
     * (scheduled, triggered or triggeredMulti). All three kinds land in one list in document
     * order.
     */
    @ElementListUnion({
            @ElementList(inline = true, type = ScheduledPluginType.class, entry = "scheduled", required = false, empty = false),
            @ElementList(inline = true, type = TriggeredPluginType.class, entry = "triggered", required = false, empty = false),
            @ElementList(inline = true, type = TriggeredMultiPluginType.class, entry = "triggeredMulti", required = false, empty = false)
    })
    @Path("plugins")
    protected List<BasePluginType> plugins;

    @Element(name = "proxies", required = false)
    private ProxiesType proxies;

    /**
     * The hidden flags are primitives, so an absent attribute reads as false.
     */
    @Attribute(name = "hiddenUi", required = false)
    private boolean hiddenUi;

    @Attribute(name = "hiddenSso", required = false)
    private boolean hiddenSso;

    @Attribute(name = "hiddenLauncher", required = false)
    private boolean hiddenLauncher;

    /**
     * Boxed so that an absent attribute stays null, distinct from an explicit false.
     */
    @Attribute(name = "generate", required = false)
    protected Boolean generate;

    public ConfigurationType() {
        this.tables = new ArrayList<TableType>();
        this.roles = new ArrayList<RoleType>();
        this.replicationFilters = new ArrayList<ReplicationFilterType>();
        this.purgeFilters = new ArrayList<PurgeFilterType>();
        this.plugins = new ArrayList<BasePluginType>();
    }

    /**
     * Null (attribute absent) and false both count as not generating.
     */
    public boolean isGenerate() {
        return Boolean.TRUE.equals(generate);
    }

    public void setGenerate(Boolean generate) {
        this.generate = generate;
    }

    public List<TableType> getTables() {
        return tables;
    }

    /**
     * Converts in document order; each TableType does its own conversion with the shared
     * configuration.
     */
    public List<TableTemplate> toTableTemplates(GenerationConfiguration configuration)
    {
        List<TableType> tableTypes = getTables();
        List<TableTemplate> result = new ArrayList<TableTemplate>(tableTypes.size());
        for (TableType tableType : tableTypes)
        {
            result.add(tableType.toTable(configuration));
        }
        return result;
    }

    public List<RoleType> getRoles() {
        return roles;
    }

    public List<ReplicationFilterType> getReplicationFilters() {
        return replicationFilters;
    }

    public List<PurgeFilterType> getPurgeFilters() {
        return purgeFilters;
    }

    public List<BasePluginType> getPlugins() {
        return plugins;
    }

    public ProxiesType getProxies() {
        return proxies;
    }

    public boolean isHiddenUi() {
        return hiddenUi;
    }

    public void setHiddenUi(boolean hideUi) {
        this.hiddenUi = hideUi;
    }

    public boolean isHiddenSso() {
        return hiddenSso;
    }

    public void setHiddenSso(boolean hideSso) {
        this.hiddenSso = hideSso;
    }

    public boolean isHiddenLauncher() {
        return hiddenLauncher;
    }

    public void setHiddenLauncher(boolean hiddenLauncher) {
        this.hiddenLauncher = hiddenLauncher;
    }

    /**
     * Builds a new Flags on every call from ui, sso and launcher, in that order, so changes to the
     * returned object do not reach this instance's fields.
     */
    public Flags getHiddenState() {
        return new Flags(hiddenUi, hiddenSso, hiddenLauncher);
    }
}
