/*
 * Holds the parsed generation configuration (table templates, plugin templates, replication and
 * purge filters, proxies and hidden-state flags) and checks it against older configurations and
 * live tables. Migration checks pair old and new table templates by name and collect per-table
 * errors, and verifyMigration throws the first of them. Schema verification temporarily rewrites
 * column table references into table ids, runs each template's own check against the matching
 * existing table, and then rewrites the ids back to names. Getters return the live lists, so
 * callers change the template by mutating them.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.couch.util.Provider;
import com.talrovik.ag.storage.couch.util.Transformer2;
import com.talrovik.ag.storage.couch.service.generation.GenerationUtils;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.RefTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.PurgeFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins.BasePluginType;
import com.talrovik.inviu.ag.config.Flags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Generation configuration.
 */
public class ConfigurationTemplate {

    private ProxiesType proxies;

    // table templates
    private List<TableTemplate> tableTemplates;

    // flag of this configuration was generated from configuration.xml
    private boolean generatedFromConfigurationXml;

    // plugin templates
    private List<BasePluginType> pluginTemplates;

    // replication filters
    private List<ReplicationFilterType> replicationFilters;

    // purge filters
    private List<PurgeFilterType> purgeFilters;

    // hidden state
    private Flags hiddenState;

    /**
     * All collections start empty and hiddenState starts as a default Flags, so getters return
     * null only if a setter was given null.
     */
    public ConfigurationTemplate() {
        this.tableTemplates = new ArrayList<TableTemplate>();
        this.pluginTemplates = new ArrayList<BasePluginType>();
        this.replicationFilters = new ArrayList<ReplicationFilterType>();
        this.purgeFilters = new ArrayList<PurgeFilterType>();
        this.hiddenState = new Flags();
    }

    public List<TableTemplate> getTableTemplates() {
        return this.tableTemplates;
    }

    /**
     * Replaces the list reference, so later changes to the passed list show through the template.
     */
    public void setTableTemplates(List<TableTemplate> tableTemplates) {
        this.tableTemplates = tableTemplates;
    }

    public boolean isGeneratedFromConfigurationXml() {
        return generatedFromConfigurationXml;
    }

    public void setGeneratedFromConfigurationXml(boolean generatedFromConfigurationXml) {
        this.generatedFromConfigurationXml = generatedFromConfigurationXml;
    }

    public List<BasePluginType> getPluginTemplates() {
        return pluginTemplates;
    }

    public void setPluginTemplates(List<BasePluginType> pluginTemplates) {
        this.pluginTemplates = pluginTemplates;
    }

    public List<ReplicationFilterType> getReplicationFilters() {
        return replicationFilters;
    }

    public void setReplicationFilters(List<ReplicationFilterType> replicationFilters) {
        this.replicationFilters = replicationFilters;
    }

    public List<PurgeFilterType> getPurgeFilters() {
        return purgeFilters;
    }

    public void setPurgeFilters(List<PurgeFilterType> purgeFilters) {
        this.purgeFilters = purgeFilters;
    }

    /**
     * Stops at the first error in the order generateMigrationErrors produces them: old table
     * order, then each table's own error order.
     */
    public void verifyMigration(ConfigurationTemplate oldConfigurationTemplate) throws StorageException
    {
        List<StorageException> errors = generateMigrationErrors(oldConfigurationTemplate);
        if (!errors.isEmpty())
        {
            throw errors.get(0);
        }
    }

    /**
     * Walks the old tables, not the new ones, so tables present only in the new template produce
     * no errors here.
     */
    public List<StorageException> generateMigrationErrors(ConfigurationTemplate oldConfigurationTemplate)
    {
        List<StorageException> result = new ArrayList<StorageException>();
        List<TableTemplate> oldTableTemplates = oldConfigurationTemplate.getTableTemplates();
        List<TableTemplate> newTableTemplates = getTableTemplates();
        for (TableTemplate oldTable : oldTableTemplates)
        {
            TableTemplate newTableTemplate = null;
            // Linear match by name; if names repeat, the first new template with that name wins.
            for (TableTemplate newTable : newTableTemplates)
            {
                if (oldTable.getName().equals(newTable.getName()))
                {
                    newTableTemplate = newTable;
                    break;
                }
            }
            if (newTableTemplate == null)
            {
                // The old table decides whether its removal is an error; a null result means the
                // removal is allowed.
                final StorageException missingTableMigrationError = oldTable.generateMissingTableMigrationError();
                if (missingTableMigrationError != null)
                {
                    result.add(missingTableMigrationError);
                }
            } else
            {
                List<StorageException> errors = newTableTemplate.generateMigrationErrors(oldTable);
                // All errors from a matched table are kept, in that table's order.
                result.addAll(errors);
            }
        }
        return result;
    }

    /**
     * Returns errors rather than throwing, and skips templates with replication type NONE.
     * hiddenLauncher only changes the missing-table message by adding " on launcher side".
     */
    public List<StorageException> verifySchema(List<Table> allTables, final Provider<List<Table>> systemTablesSupplier, final boolean hiddenLauncher)
    {
        final Map<String, String> tableIdsByNames = new HashMap<String, String>();
        final Map<String, String> tableNamesByIds = new HashMap<String, String>();
        // Both maps use the APPLICATION reference form of the name, which matches the values the
        // remap lambdas look up.
        for (Table table : allTables)
        {
            tableIdsByNames.put(RefTableType.APPLICATION.formatTableToReference(table.getName()), table.getId());
            tableNamesByIds.put(table.getId(), RefTableType.APPLICATION.formatTableToReference(table.getName()));
        }
        final List<StorageException> result = new ArrayList<StorageException>();
        for (TableTemplate tableTemplate : getTableTemplates())
        {
            if (tableTemplate.getReplicationType() == TableReplicationType.NONE)
            {
                continue;
            }
            Table existingTable = null;
            for (Table table : allTables)
            {
                // Matched by the plain name, not by the reference form used in the maps.
                if (tableTemplate.getName().equals(table.getName()))
                {
                    existingTable = table;
                    break;
                }
            }
            // A replicated template with no existing table is reported as an incompatible
            // application version.
            if (existingTable == null)
            {
                result.add(new StorageException(StorageException.ErrorType.INCOMPATIBLE_APPLICATION_VERSION,
                        new FormattedMessage("Table {0} does not exist {1}", tableTemplate.getName(), hiddenLauncher ? " on launcher side" : "")));
            } else
            {
                // The flag is per template, so the system tables supplier runs at most once per
                // template, on its first unresolved reference. Tables it adds stay in the shared
                // maps for later templates.
                final AtomicBoolean systemTablesInitialized = new AtomicBoolean(false);
                // replace table references by ids, loading system tables lazily on the first miss
                GenerationUtils.remapCategories(tableTemplate.getColumns(), new Transformer2<String, String>()
                {
                    @Override
                    public String apply(String id)
                    {
                        String result = tableIdsByNames.get(id);
                        // Example: a reference to a system table misses in the application-only
                        // map, triggers loading all system tables into both maps, and is then
                        // looked up again. A second miss in the same template returns null without
                        // reloading.
                        if (result == null && !systemTablesInitialized.get())
                        {
                            systemTablesInitialized.set(true);
                            for (Table systemTable : systemTablesSupplier.provide())
                            {
                                result = RefTableType.APPLICATION.formatTableToReference(systemTable.getName());
                                tableIdsByNames.put(result, systemTable.getId());
                                tableNamesByIds.put(systemTable.getId(), result);
                            }
                            result = tableIdsByNames.get(id);
                        }
                        return result;
                    }
                });
                // The finally block restores names even when verifySchema throws, so an exception
                // does not leave the template holding ids.
                try
                {
                    final List<StorageException> storageExceptions = tableTemplate.verifySchema(existingTable);
                    result.addAll(storageExceptions);
                } finally
                {
                    // restore table references from ids
                    GenerationUtils.remapCategories(tableTemplate.getColumns(), new Transformer2<String, String>()
                    {
                        @Override
                        public String apply(String id)
                        {
                            // Reverses the first mapping through tableNamesByIds, which also holds
                            // any system tables loaded above.
                            return tableNamesByIds.get(id);
                        }
                    });
                }
            }
        }
        return result;
    }

    public void setProxies(ProxiesType proxies) {
        this.proxies = proxies;
    }

    public ProxiesType getProxies() {
        return proxies;
    }

    public Flags getHiddenState() {
        return hiddenState;
    }

    public void setHiddenState(Flags hiddenState) {
        this.hiddenState = hiddenState;
    }

}
