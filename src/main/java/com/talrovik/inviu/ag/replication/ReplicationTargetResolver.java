package com.talrovik.inviu.ag.replication;

import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.api.service.TableService;
import com.talrovik.ag.storage.couch.service.filter.FilterKeyResolver;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.ConfigurationType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ObrolioAppType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.filter.ReplicationFilterType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Resolves required replication targets for application from configuration file.
 * 
 */
public final class ReplicationTargetResolver {

    /**
     * Resolve required replication targets for application from configuration file.
     * 
     * @param appId Application ID
     * @param instanceId Application instance ID
     * @param customerTenantId Customer tenant ID
     * @param configurationType Configuration
     * @param tableService Tables service
     * @return Replication targets for specified application
     */
    public static ReplicationTargets resolve(String appId, String instanceId, String customerTenantId,
            ConfigurationType configurationType, TableService tableService) {

        String defaultAppId = appId;

        List<String> names = new ArrayList<>();

        List<ReplicationFilterType> replicationFilters = configurationType.getReplicationFilters();

        Set<String> appIds = new HashSet<String>();

        if (!CollectionUtils.isEmpty(replicationFilters)) {

            FilterKeyResolver replicationFilterKeyResolver = new FilterKeyResolver();

            for (ReplicationFilterType replicationFilter : replicationFilters) {

                // Get target application ID - replicated application can be different from current one.
                String targetAppId = defaultAppId;
                ObrolioAppType obrolioAppType = replicationFilter.getAppId();
                if (obrolioAppType != null && obrolioAppType.getId() != null) {
                    targetAppId = obrolioAppType.getId();
                }

                String condition = replicationFilter.getCondition();

                // The calling app is never added to appIds, even when a filter names it
                // explicitly.
                if (!appId.equals(targetAppId)) {
                    appIds.add(targetAppId);
                }

                List<Table> tables = tableService.getTablesByCompanyAndAppId(customerTenantId, targetAppId);
                if (CollectionUtils.isEmpty(tables)) {
                    // A filter whose target app has no tables aborts the whole resolution; the
                    // message names the calling app, not the target.
                    throw new IllegalStateException("Application [" + appId + "] doesn't have stored tables");
                }

                List<Table> tablesReplicatingData = new ArrayList<Table>();
                for (Table table : tables) {

                    // Only tables whose replication type is neither TABLE nor NONE can produce
                    // data keys.
                    if ((table.getReplicationType() != TableReplicationType.TABLE)
                            && (table.getReplicationType() != TableReplicationType.NONE)) {

                        tablesReplicatingData.add(table);
                    }
                }

                // Filter tables if needed.
                List<Table> tablesToProcess = new ArrayList<Table>();
                for (Table table : tablesReplicatingData) {
                    // A table listed twice in the filter is added twice, so its keys are
                    // duplicated; a null table list throws.
                    for (String tableId : replicationFilter.getTables()) {
                        if (table.getName().equals(tableId)) {
                            tablesToProcess.add(table);
                        }
                    }
                }

                if (condition != null) {

                    // The current instant in UTC is passed as the reference time for the condition
                    // keys.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.setTime(new Date());

                    // Add the keys resolved for the filter condition
                    names.addAll(replicationFilterKeyResolver.cacheKeys(condition, customerTenantId, appId,
                            replicationFilter.getId(), instanceId, calendar.getTime()));
                }

                // With a condition, no appdata_ keys are added here because the condition keys
                // replace them; file keys are still added.
                for (Table table : tablesToProcess) {

                    // If the replication script doesn't contain any dynamic condition
                    // and table replication type isn't none, we add them as they are
                    if (replicationFilter.getCondition() == null && table.getReplicationType() != TableReplicationType.NONE
                            && table.getReplicationType() != TableReplicationType.TABLE) {

                        // Example: table id "t1" gives the key "appdata_t1".
                        names.add("appdata_" + table.getId());
                    }

                    // Add file column keys for columns flagged for replication
                    addFileReplicationKeys(table, names);
                }
            }
        } else {

            // Without filters only the calling app is used, and an empty table list yields no keys
            // instead of an exception.
            List<Table> tables = tableService.getTablesByCompanyAndAppId(customerTenantId, appId);

            for (Table table : tables) {

                // Add the data records cache if replication type is not NONE and not TABLE
                if (table.getReplicationType() != TableReplicationType.NONE
                        && table.getReplicationType() != TableReplicationType.TABLE) {

                    names.add("appdata_" + table.getId());
                }

                addFileReplicationKeys(table, names);
            }
        }

        return new ReplicationTargets(names, appIds);
    }

    private static void addFileReplicationKeys(Table table, List<String> keys) {

        // Add all the file replication keys for the correspondent table if we have the ALL replication type.
        // To be applied if:
        // 1) Column data type definition has a single root field of file type
        // 2) The column is 'replicate' flagged in settings
        if (table.getReplicationType() == TableReplicationType.ALL) {

            for (Column column : table.getColumns()) {

                DataTypeDefinition dataTypeDefinition = ColumnCatalog.getColumn(column.getDataTypeDefinitionId());

                // Columns whose type has zero or several fields are skipped.
                if (dataTypeDefinition.getFields() == null || dataTypeDefinition.getFields().size() != 1) {
                    continue;
                }

                DataField dataField = dataTypeDefinition.getFields().get(0);

                // Boolean.TRUE.equals treats a missing or non-boolean "replicate" as false, but a
                // column with null settings throws.
                if (dataField.getType() == DataField.FieldType.FILE && dataField.getName().equals("_root")
                        && Boolean.TRUE.equals(column.getSettings().get("replicate"))) {

                    // Example: table "t1", column field "photo" gives "appfiles_t1_photo".
                    keys.add("appfiles_" + table.getId() + "_" + column.getField());
                }
            }
        }
    }
}
