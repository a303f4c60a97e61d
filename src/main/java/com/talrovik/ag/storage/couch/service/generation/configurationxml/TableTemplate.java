package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableReplicationType;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.StorageException.ErrorType;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.api.validation2.TableValidator;
import com.talrovik.ag.storage.api.validation2.ValidationContextHolder;
import com.talrovik.ag.storage.api.builder.ColumnCatalog;
import com.talrovik.ag.storage.api.definition.DataTypeDefinition;
import com.talrovik.ag.storage.api.setting.ValidationSetting;
import com.talrovik.ag.storage.couch.service.generation.GenerationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Template of table.
 */
public class TableTemplate
{
    private String name;

    /**
     * Starts as an empty map rather than null. The setter may replace it with any map, including
     * null.
     */
    private Map<String, String> nameI18n = new HashMap<String, String>();

    private TableReplicationType replicationType;

    /**
     * Starts empty. The getter returns the live list, so changes made by callers affect every
     * lookup and verification below.
     */
    private List<Column> columns = new ArrayList<Column>();

    private boolean noErasableContent;

    private boolean hidden;

    private boolean bigData;

    private boolean encrypt;

    private UserSynchronizationType ssoUserSynchronization;

    /**
     * Get table name.
     * 
     * @return table name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set table name.
     * 
     * @param name table name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get table name localizations.
     * 
     * @return table name localizations
     */
    public Map<String, String> getNameI18n()
    {
        return nameI18n;
    }

    /**
     * Set table name localizations.
     * 
     * @param nameI18n table name localizations
     */
    public void setNameI18n(Map<String, String> nameI18n)
    {
        this.nameI18n = nameI18n;
    }

    /**
     * Get type of table replication.
     * 
     * @return type of table replication
     */
    public TableReplicationType getReplicationType()
    {
        return replicationType;
    }

    /**
     * Set type of table replication.
     * 
     * @param replicationType type of table replication
     */
    public void setReplicationType(TableReplicationType replicationType)
    {
        this.replicationType = replicationType;
    }

    /**
     * Get table columns.
     * 
     * @return table columns
     */
    public List<Column> getColumns()
    {
        return columns;
    }

    /**
     * Set table columns.
     * 
     * @param columns table columns
     */
    public void setColumns(List<Column> columns)
    {
        this.columns = columns;
    }

    /**
     * Get flag that indicate that content of this table is erasable or not.
     * 
     * @return flag that indicate that content of this table is erasable or not
     */
    public boolean isNoErasableContent()
    {
        return noErasableContent;
    }

    /**
     * Set flag that indicate that content of this table is erasable or not.
     * 
     * @param noErasableContent flag that indicate that content of this table is erasable or not
     */
    public void setNoErasableContent(boolean noErasableContent)
    {
        this.noErasableContent = noErasableContent;
    }

    /**
     * Get hidden flag.
     * 
     * @return true, if table is hidden
     */
    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * Set hidden flag.
     * 
     * @param hidden hidden flag
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Get big data flag.
     * 
     * @return true, if table stores big data
     */
    public boolean isBigData()
    {
        return bigData;
    }

    /**
     * Set big data flag.
     * 
     * @param bigData flag of table storing big data
     */
    public void setBigData(boolean bigData)
    {
        this.bigData = bigData;
    }
    
	public boolean isEncrypt() {
		return encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt = encrypt;
	}

    /**
     * Get user synchronization.
     * 
     * @return user synchronization
     */
    public UserSynchronizationType getSsoUserSynchronization()
    {
        return ssoUserSynchronization;
    }

    /**
     * Set user synchronization.
     * 
     * @param ssoUserSynchronization user synchronization
     */
    public void setSsoUserSynchronization(UserSynchronizationType ssoUserSynchronization)
    {
        this.ssoUserSynchronization = ssoUserSynchronization;
    }

    /**
     * It will return column with given field name or null if such column does not exist.
     * 
     * @param fieldName field name of column
     * @return column
     */
    public Column getColumnByFieldName(String fieldName)
    {
        // This is a linear scan by exact, case-sensitive field name. If field names repeat, the
        // first match wins. Every column must have a non-null field.
        for (Column column : columns)
        {
            if (column.getField().equals(fieldName))
            {
                return column;
            }
        }
        return null;
    }

    /**
     * It will return column with given field and data type definition id or null if such column does not exist.
     * 
     * @param fieldname field name
     * @param dataTypeDefinitionId data type definition id
     * @return column
     */
    public Column getColumnByFieldAndDataType(String fieldname, String dataTypeDefinitionId)
    {
        Column column = getColumnByFieldName(fieldname);
        if (column == null)
        {
            return null;
        }
        // dataTypeDefinitionId must be non-null. A column with the right field but another data
        // type yields null, the same as a missing column.
        return dataTypeDefinitionId.equals(column.getDataTypeDefinitionId()) ? column : null;
    }

    /**
     * Verify migration to specified table template. If any migration problem exists, it will be thrown.
     * 
     * @param table table to migrate to
     * @throws StorageException if there is any problem
     */
    public void verifyMigration(TableTemplate table) throws StorageException
    {
        // Only the first collected error is thrown. The rest are dropped, so callers who need
        // every problem should call generateMigrationErrors directly.
        List<StorageException> errors = generateMigrationErrors(table);
        if (!errors.isEmpty())
        {
            throw errors.get(0);
        }
    }

    /**
     * Generate an error when the table does not exist.
     * 
     * @return generated error, or null if the current validator accepts the missing table
     */
    public StorageException generateMissingTableMigrationError()
    {
        // Stays null when a context validator exists and its checkTable accepts the missing table.
        // Callers must treat null as "no error".
        StorageException exception = null;

        // Validation is lenient only when a validator is bound to the current context. Without
        // one, a missing table is always reported as an incompatible application version.
        TableValidator contextValidator = ValidationContextHolder.getCurrent();
        if (contextValidator != null)
        {
            try
            {
                contextValidator.checkTable(getName());
            }
            catch (StorageException e)
            {
                // The validator's own exception is returned instead of thrown, so the caller
                // decides whether to collect it or throw it.
                exception = e;
            }
        }
        else
        {
            exception =
                    new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage("Table {0} does not exist in new version of application",
                            getName()));
        }

        return exception;
    }

    /**
     * Generate possible errors during migration of this table.
     * 
     * @param toTable table used for migration
     * @return possible errors
     */
    public List<StorageException> generateMigrationErrors(TableTemplate toTable)
    {
        // The validator is read once for the whole run. Every check below uses the same instance:
        // it either delegates to it, or falls back to a fixed INCOMPATIBLE_APPLICATION_VERSION
        // error when it is null.
        TableValidator contextValidator = ValidationContextHolder.getCurrent();

        List<StorageException> errors = new ArrayList<StorageException>();
        // This loop walks the columns of toTable and looks each one up by field name in this
        // template. Columns present only in this template are handled by the second loop below.
        for (Column toColumn : toTable.getColumns())
        {
            Column column = getColumnByFieldName(toColumn.getField());
            // Only the existence check runs when no matching column is found. Every later check is
            // guarded by column != null, so a missing column yields at most one error.
            if (column == null)
            {
                if (contextValidator == null)
                {
                    errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                            "Column {0} does not exist in table {1} in new version of application", toColumn.getField(), getName())));
                }
                else
                {
                    try
                    {
                        // The column argument is always null here, because this branch only runs
                        // when the lookup failed.
                        contextValidator.checkColumnExists(getName(), toColumn, column);
                    }
                    catch (StorageException e)
                    {
                        errors.add(e);
                    }
                }
            }
            // toColumn's data type id must be non-null, because it is dereferenced with equals.
            if (column != null && !toColumn.getDataTypeDefinitionId().equals(column.getDataTypeDefinitionId()))
            {
                if (contextValidator == null)
                {
                    errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                            "Incorrect datatype of column {0} in table {1} in new version of application", toColumn.getField(), getName())));
                    // When the data type differs, the required, unique, unique-key and setting
                    // checks are skipped for this column. Those comparisons assume a shared data
                    // type.
                    continue;
                }
                else
                {
                    try
                    {
                        contextValidator.checkDataType(getName(), toColumn, column);
                    }
                    catch (StorageException e)
                    {
                        errors.add(e);
                        // With a validator, the remaining checks are skipped only when
                        // checkDataType rejects the change. If the validator accepts it, the later
                        // checks still run against the new type.
                        continue;
                    }
                }
            }
            if (column != null && toColumn.isRequired() != column.isRequired())
            {
                if (contextValidator != null)
                {
                    try
                    {
                        contextValidator.checkRequiredValue(getName(), toColumn, column);
                    }
                    catch (StorageException e)
                    {
                        errors.add(e);
                    }
                }
                else
                {
                    errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                            "Incorrect required value of column {0} in table {1} in new version of application", toColumn.getField(),
                            getName())));
                }
            }
            if (column != null && toColumn.isUnique() != column.isUnique())
            {
                if (contextValidator != null)
                {
                    try
                    {
                        contextValidator.checkUniqueValue(getName(), toColumn, column);
                    }
                    catch (StorageException e)
                    {
                        errors.add(e);
                    }
                }
                else
                {
                    errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                            "Incorrect unique value of column {0} in table {1} in new version of application", toColumn.getField(), getName())));
                }
            }
            // ListUtils.isEqualList compares by order and element equality, so the same keys in a
            // different order count as a change.
            if (column != null && !ListUtils.isEqualList(toColumn.getUniqueKeys(), column.getUniqueKeys()))
            {
                if (contextValidator != null)
                {
                    try
                    {
                        contextValidator.checkUniqueKeys(getName(), toColumn, column);
                    }
                    catch (StorageException e)
                    {
                        errors.add(e);
                    }
                }
                else
                {
                    errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                            "Incorrect unique keys value of column {0} in table {1} in new version of application", toColumn.getField(),
                            getName())));
                }
            }

            if (column != null)
            {
                Map<String, Object> toColumnSettings = toColumn.getSettings();
                Map<String, Object> columnSettings = column.getSettings();
                // Settings are enumerated from toColumn's data type definition, so only settings
                // known to that type are compared.
                DataTypeDefinition dataTypeDefinition = ColumnCatalog.getColumn(toColumn.getDataTypeDefinitionId());
                for (ValidationSetting setting : dataTypeDefinition.getFieldSettings())
                {
                    String key = setting.getName();
                    // settingFrom is read from toColumn and settingTo from column, and the two
                    // columns are passed in that same order. checkMigration implementations see
                    // the values in this orientation.
                    Object settingFrom = toColumnSettings.get(key);
                    Object settingTo = columnSettings.get(key);
                    // A freshly constructed Table is passed here, not a stored one, and emptyTable
                    // is false. Setting checks therefore cannot rely on table contents from this
                    // call.
                    SettingMigrationCheck settingCheck = new SettingMigrationCheck(true, key, toColumn, column, settingFrom, settingTo, new Table(), false);
                    try
                    {
                        setting.checkMigration(settingCheck);
                    }
                    catch (StorageException e)
                    {
                        if (contextValidator != null)
                        {
                            try
                            {
                                // The original failure is wrapped together with its
                                // SettingMigrationCheck, so the validator can inspect which
                                // setting and values failed before deciding to rethrow.
                                contextValidator.rethrow(getName(), toColumn, column, new AgSettingsValidationException(e, settingCheck));
                            }
                            catch (StorageException se)
                            {
                                errors.add(se);
                            }
                        }
                        else
                        {
                            errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                                    "Incorrect setting {0} of column {1} in table {2} in new version of application", key, toColumn.getField(),
                                    getName())));
                        }
                    }
                }
            }
        }
        // This covers columns that exist in this template but not in toTable. Only required ones
        // produce an error; optional columns may disappear silently.
        for (Column column : getColumns())
        {
            if (toTable.getColumnByFieldName(column.getField()) == null && column.isRequired())
            {
                if (contextValidator != null)
                {
                    try
                    {
                        // The first column argument is null because the column has no counterpart
                        // in toTable.
                        contextValidator.checkRequiredValue(getName(), null, column);
                    }
                    catch (StorageException e)
                    {
                        errors.add(e);
                    }
                }
                else
                {
                    errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                            "It is not possible to add new required column {0} in table {1} in new version of application", column.getField(),
                            getName())));
                }
            }
        }
        return errors;
    }

    /**
     * Verify table schema with this template.
     * 
     * @param table table to verify
     * @return list of errors
     */
    public List<StorageException> verifySchema(Table table)
    {
        List<StorageException> errors = new ArrayList<StorageException>();
        // This compares the template (expected) against the stored table (found). Every template
        // column must exist in the stored table.
        for (Column column : getColumns())
        {
            Column tableColumn = table.getColumnByFieldName(column.getField());
            if (tableColumn == null)
            {
                errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                        "Column ''{0}'' does not exist in table ''{1}''", column.getField(), getName()),
                        Pair.<String, Object>of("tableId", table.getId()),
                        Pair.<String, Object>of("tableName", getName()),
                        Pair.<String, Object>of("columnField", column.getField()),
                        Pair.<String, Object>of("required", column.isRequired())
                ));
            }
            else
            {
                if (!tableColumn.getDataTypeDefinitionId().equals(column.getDataTypeDefinitionId()))
                {
                    errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                            "Incorrect datatype of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''", column.getField(),
                            getName(), tableColumn.getDataTypeDefinitionId(), column.getDataTypeDefinitionId()),
                            Pair.<String, Object>of("tableId", table.getId()),
                            Pair.<String, Object>of("tableName", getName()),
                            Pair.<String, Object>of("columnField", column.getField()),
                            Pair.<String, Object>of("required",column.isRequired()),
                            Pair.<String, Object>of("unique", column.isUnique())
                    ));
                    // On a data type mismatch, the setting comparison below is skipped, because
                    // the settings would be read through the wrong type definition.
                    continue;
                }
                else
                {
                    if (tableColumn.isRequired() != column.isRequired())
                    {
                        errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                                "Incorrect required value of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''", column.getField(),
                                getName(), tableColumn.isRequired(), column.isRequired()),
                                Pair.<String, Object>of("tableId", table.getId()),
                                Pair.<String, Object>of("tableName", getName()),
                                Pair.<String, Object>of("columnField", column.getField()),
                                Pair.<String, Object>of("expected",column.isRequired())
                        ));
                    }
                    if (tableColumn.isUnique() != column.isUnique())
                    {
                        errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                                "Incorrect unique value of column ''{0}'' in table ''{1}''. Stored: ''{2}'', expected: ''{3}''", column.getField(),
                                getName(), tableColumn.isUnique(), column.isUnique()),
                                Pair.<String, Object>of("tableId", table.getId()),
                                Pair.<String, Object>of("tableName", getName()),
                                Pair.<String, Object>of("columnField", column.getField()),
                                Pair.<String, Object>of("expected", column.isUnique())
                        ));
                    }
                }

                // Settings are enumerated from the stored column's data type. This is the same as
                // the template's type here, because mismatches have already continued.
                DataTypeDefinition dataTypeDefinition = ColumnCatalog.getColumn(tableColumn.getDataTypeDefinitionId());
                for (ValidationSetting setting : dataTypeDefinition.getFieldSettings())
                {
                    // Settings that GenerationUtils identifies as data type references are
                    // excluded from the schema comparison.
                    if (GenerationUtils.isDataTypeReference(dataTypeDefinition, setting))
                    {
                        continue;
                    }

                    String key = setting.getName();
                    Object settingExpected = column.getSettings().get(key);
                    Object settingFound = tableColumn.getSettings().get(key);
                    try
                    {
                        // Unlike generateMigrationErrors, the real stored table is passed here.
                        // Found and expected values are given in from/to order.
                        setting.checkMigration(new SettingMigrationCheck(true, key, tableColumn, column, settingFound, settingExpected, table, false));
                    }
                    catch (StorageException e)
                    {
                        // Whatever the setting reported, its failure is replaced by a uniform
                        // INCOMPATIBLE_APPLICATION_VERSION error. The error carries both values as
                        // detail pairs.
                        errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                                "Incorrect value of setting ''{0}'' in column ''{1}'' of table ''{2}''. Stored value: ''{3}'', expected value: ''{4}''",
                                key, column.getField(), getName(), settingFound, settingExpected),
                                Pair.<String, Object>of("tableId", table.getId()),
                                Pair.<String, Object>of("tableName", getName()),
                                Pair.<String, Object>of("columnField", column.getField()),
                                Pair.<String, Object>of("expectedSettingValue", settingExpected),
                                Pair.<String, Object>of("storedSettingValue", settingFound)
                        ));
                    }
                }
            }
        }
        // Stored columns unknown to the template are tolerated unless they are required.
        for (Column column : table.getColumns())
        {
            if (getColumnByFieldName(column.getField()) == null && column.isRequired())
            {
                errors.add(new StorageException(ErrorType.INCOMPATIBLE_APPLICATION_VERSION, new FormattedMessage(
                        "Required column ''{0}'' in table ''{1}'' is not supported by application", column.getField(), getName())));
            }
        }
        return errors;
    }

    private MapPopupType mapPopup;

    private RecordUserAccessFilterType recordUserAccessFilter;

    private RecordDataAccessFilterType recordDataAccessFilter;

    private RecordRoleAccessFilterType recordRoleAccessFilter;
    
    private TableMenusType tableMenus;

    /**
     * Get map popup settings.
     * 
     * @return map popup settings
     */
    public MapPopupType getMapPopup()
    {
        return mapPopup;
    }

    /**
     * Set map popup settings.
     * 
     * @param mapPopup map popup settings
     */
    public void setMapPopup(MapPopupType mapPopup)
    {
        this.mapPopup = mapPopup;
    }

    /**
     * Get settings for filtering records by user.
     * 
     * @return settings for filtering records by user
     */
    public RecordUserAccessFilterType getRecordUserAccessFilter()
    {
        return recordUserAccessFilter;
    }

    /**
     * Set settings for filtering records by user.
     * 
     * @param recordUserAccessFilter settings for filtering records by user
     */
    public void setRecordUserAccessFilter(RecordUserAccessFilterType recordUserAccessFilter)
    {
        this.recordUserAccessFilter = recordUserAccessFilter;
    }

    /**
     * Get settings for filtering records by column data.
     * 
     * @return settings for filtering records by column data
     */
    public RecordDataAccessFilterType getRecordDataAccessFilter()
    {
        return recordDataAccessFilter;
    }

    /**
     * Set settings for filtering records by column data.
     * 
     * @param recordDataAccessFilter filtering records by column data
     */
    public void setRecordDataAccessFilter(RecordDataAccessFilterType recordDataAccessFilter)
    {
        this.recordDataAccessFilter = recordDataAccessFilter;
    }

    /**
     * Get settings for filtering records by user roles.
     * 
     * @return settings for filtering records by user roles
     */
    public RecordRoleAccessFilterType getRecordRoleAccessFilter()
    {
        return recordRoleAccessFilter;
    }

    /**
     * Set settings for filtering records by user roles.
     * 
     * @param recordRoleAccessFilter settings for filtering records by user roles
     */
    public void setRecordRoleAccessFilter(RecordRoleAccessFilterType recordRoleAccessFilter)
    {
        this.recordRoleAccessFilter = recordRoleAccessFilter;
    }

    /**
     * Get table menus.
     * 
     * @return table menus
     */
    public TableMenusType getTableMenus()
    {
        return tableMenus;
    }

    /**
     * Set table menus.
     * 
     * @param tableMenus table menus
     */
    public void setTableMenus(TableMenusType tableMenus)
    {
        this.tableMenus = tableMenus;
    }
    
    /**
     * Tables are historicized by default, unless the flag is set to false.
     */
    private boolean historicize = true;
    
    /**
     * Set indication if table needs historicize.
     * 
     * @param historicize indication if table needs historicize.
     */
    public void setHistoricize(boolean historicize)
    {
        this.historicize = historicize;
    }
    
    public boolean isHistoricize()
    {
        return historicize;
    }
    
    private String bigDataFilterColumn;
    
    public void setBigDataFilterColumn(String bigDataFilterColumn)
    {
        this.bigDataFilterColumn = bigDataFilterColumn;
    }
    
    public String getBigDataFilterColumn()
    {
        return bigDataFilterColumn;
    }

    /**
     * Migration check provider.
     */
    public static class SettingMigrationCheck
    {
        /** Check migration of setting in both directions */
        public final boolean _checkBothDirections;

        /** Setting name */
        public final String _settingName;

        /** Column to migrate from */
        public final Column _columnFrom;

        /** Column to migrate to */
        public final Column _columnTo;

        /** Setting value of from column */
        public final Object _settingFrom;

        /** Setting value of to column */
        public final Object _settingTo;

        /** Table to check */
        public final Table _table;

        /** Table is empty */
        public final boolean _emptyTable;

        /**
         * Constructor.
         * 
         * @param checkBothDirections
         *            check both directions
         * @param settingName
         *            setting name
         * @param columnFrom
         *            column to migrate from
         * @param columnTo
         *            column to migrate to
         * @param settingFrom
         *            setting value of from column
         * @param settingTo
         *            setting value of to column
         * @param table
         *            table to check
         * @param emptyTable
         *            table is empty
         */
        public SettingMigrationCheck(boolean checkBothDirections, String settingName, Column columnFrom, Column columnTo, Object settingFrom, Object settingTo,
                Table table, boolean emptyTable)
        {
            this._checkBothDirections = checkBothDirections;
            this._settingName = settingName;
            this._columnFrom = columnFrom;
            this._columnTo = columnTo;
            this._settingFrom = settingFrom;
            this._settingTo = settingTo;
            this._table = table;
            this._emptyTable = emptyTable;
        }
    }

    /**
     * Exception for indication incorrect setting migration.
     */
    public static class AgSettingsValidationException extends StorageException
    {
        private static final long serialVersionUID = 1L;

        private SettingMigrationCheck _settingCheck;

        /**
         * Constructor.
         * 
         * @param cause
         *            root problem
         * @param settingCheck
         *            check of settings migration
         */
        public AgSettingsValidationException(StorageException cause, SettingMigrationCheck settingCheck)
        {
            // Only the type and details of the cause are carried over, together with the check
            // that failed.
            super(cause.getType(), cause.getExceptionDetails());
            this._settingCheck = settingCheck;
        }

        /**
         * Get check of settings migration.
         * 
         * @return check of settings migration
         */
        public SettingMigrationCheck getSettingCheck()
        {
            return _settingCheck;
        }

    }
}
