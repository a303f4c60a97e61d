/*
 * Jackson-mapped document entity describing one table: its names and localized names, owning
 * company and app, behaviour flags, columns, validation actions, access filters and menus. Two
 * getters derive defaults instead of returning the raw field. getReplicationType falls back to the
 * deprecated allowReplication flag, and getAccessType falls back to ALL. The column lookups scan
 * the columns list in order, return the first match or null, and need columns to be non-null.
 * Equality and hashing use only the document id inherited from AbstractAgDocument.
 */
package com.talrovik.ag.storage.api.entity;

import com.talrovik.ag.storage.api.entity.filter.RecordDataAccessFilter;
import com.talrovik.ag.storage.api.entity.filter.RecordRoleAccessFilter;
import com.talrovik.ag.storage.api.entity.filter.RecordUserAccessFilter;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.UserSynchronizationType;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * NON_NULL drops null object fields from the JSON, but the primitive boolean and long fields are
 * never null, so they are always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Table extends AbstractAgDocument
{
    /**
     * JSON key of the company field; like INFO it keeps its leading $ in the stored document.
     */
    public static final String COMPANY = "$company";

    /**
     * property name definition
     */
    public static final String NAME = "name";

    /**
     * property name definition
     */
    public static final String INFO = "$info";

    /**
     * property name definition
     */
    public static final String APP_ID = "appId";

    /**
     * property name definition
     */
    public static final String TABLE_MENUS = "tableMenus";

    /**
     * property name definition
     */
    public static final String REFERENCES = "references";

    /**
     * JSON key under which the user access filter is read and written.
     */
    public static final String RECORD_USER_ACCESS_FILTER = "recordUserAccessFilter";
    
    /**
     * JSON key under which the role access filter is read and written.
     */
    public static final String RECORD_ROLE_ACCESS_FILTER="recordRoleAccessFilter";

    /**
     * property name definition
     */
    public static final String RECORD_DATA_ACCESS_FILTER = "recordDataAccessFilter";

    /**
     * JSON key for the map popup settings.
     */
    public static final String MAP_POPUP = "mapPopup";

    /**
     * JSON key for the SSO user synchronization setting.
     */
    public static final String SSO_USER_SYNCHRONIZATION = "ssoUserSynchronization";

    /** Document table type */
    public static final String TYPE = "table";

    /**
     * Every Table reports the same constant type, whatever its content.
     */
    @Override
    public String getType()
    {
        return TYPE;
    }

    @JsonProperty(NAME)
    private String name;

    /**
     * Locale key to translated table name, read by getNameByLocale; may be null.
     */
    private Map<String, String> nameI18n;

    @JsonProperty(COMPANY)
    private String company;

    @JsonProperty(APP_ID)
    private String appId;

    private boolean system;

    /**
     * Legacy replication switch stored as "$allowReplication". It is consulted only while
     * replicationType is null, and it defaults to true, so a table with neither set replicates
     * ALL.
     */
    @Deprecated
    @JsonProperty("$allowReplication")
    private boolean allowReplication = true;

    private boolean hidden;

    /**
     * Defaults to true, so a table built without setting it is encrypted.
     */
    private boolean encrypt = true;

    private boolean noErasableContent;
    
    private boolean bigData;
    
    private String bigDataFilterColumn;

    /**
     * Null means the replication type is derived from allowReplication; see getReplicationType.
     */
    private TableReplicationType replicationType;

    /**
     * Null here is read as ALL by getAccessType.
     */
    private TableAccessType accessType;

    /**
     * Every column lookup below iterates this list without a null check, so it must be set before
     * any lookup is called.
     */
    private List<Column> columns;

    private List<RowValidationAction> validationActions;

    private Holidays holidays;

    private String editableExpression;

    private Map<String, Set<String>> references;

    private long timestamp;

    private long createdOn;

    /**
     * Defaults to true, unlike the other boolean flags.
     */
    private boolean historicize = true;

    @JsonProperty(MAP_POPUP)
    private MapPopup mapPopup;

    @JsonProperty(RECORD_USER_ACCESS_FILTER)
    private RecordUserAccessFilter recordUserAccessFilter;
    
    @JsonProperty(RECORD_ROLE_ACCESS_FILTER)
    private RecordRoleAccessFilter recordRoleAccessFilter;

    @JsonProperty(RECORD_DATA_ACCESS_FILTER)
    private RecordDataAccessFilter recordDataAccessFilter;

    @JsonProperty(TABLE_MENUS)
    private TableMenus tableMenus;

    /**
     * Stored under the "$info" key.
     */
    @JsonProperty(INFO)
    private Map<String, Object> updateInfo;

    @JsonProperty(SSO_USER_SYNCHRONIZATION)
    private UserSynchronizationType ssoUserSynchronization;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Map<String, String> getNameI18n()
    {
        return nameI18n;
    }

    public void setNameI18n(Map<String, String> nameI18n)
    {
        this.nameI18n = nameI18n;
    }

    public String getCompany()
    {
        return company;
    }

    public void setCompany(String company)
    {
        this.company = company;
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    @Deprecated
    public boolean isAllowReplication()
    {
        // An explicit replication type overrides the legacy flag: only ALL counts as allowed, so
        // NONE, or any other value, gives false even if allowReplication is true.
        if (replicationType != null)
        {
            return replicationType == TableReplicationType.ALL;
        }
        return allowReplication;
    }

    @Deprecated
    public void setAllowReplication(boolean allowReplication)
    {
        // Changes only the fallback flag; once replicationType is set, neither replication getter
        // reflects this value.
        this.allowReplication = allowReplication;
    }

    /**
     * Gives replication type for table. Give appropriate replication type.
     * Should be used instead of {@link #isAllowReplication()}.
     *
     * @return replication type.
     */
    public TableReplicationType getReplicationType()
    {
        // Never returns null: with no explicit type, allowReplication true maps to ALL and false
        // maps to NONE.
        if (replicationType == null)
        {
            return allowReplication ? TableReplicationType.ALL : TableReplicationType.NONE;
        }
        return replicationType;
    }

    /**
     * Sets replication type.
     *
     * @param replicationType replication type
     */
    public void setReplicationType(TableReplicationType replicationType)
    {
        this.replicationType = replicationType;
    }

    public TableAccessType getAccessType()
    {
        // A null access type is reported as ALL, so callers never see null.
        return (accessType == null) ? TableAccessType.ALL : accessType;
    }

    public void setAccessType(TableAccessType accessType)
    {
        this.accessType = accessType;
    }

    public List<Column> getColumns()
    {
        return columns;
    }

    public List<RowValidationAction> getValidationActions()
    {
        return validationActions;
    }

    public void setValidationActions(List<RowValidationAction> validationActions)
    {
        this.validationActions = validationActions;
    }

    public String getEditableExpression()
    {
        return editableExpression;
    }

    public void setEditableExpression(String editableExpression)
    {
        this.editableExpression = editableExpression;
    }

    public Holidays getHolidays()
    {
        return holidays;
    }

    public void setHolidays(Holidays holidays)
    {
        this.holidays = holidays;
    }

    public void setColumns(List<Column> columns)
    {
        this.columns = columns;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isSystem()
    {
        return system;
    }

    public void setSystem(boolean system)
    {
        this.system = system;
    }

    public boolean isEncrypt()
    {
        return encrypt;
    }


    public void setEncrypt(boolean encrypt)
    {
        this.encrypt = encrypt;
    }

    public boolean isNoErasableContent()
    {
        return noErasableContent;
    }

    public void setNoErasableContent(boolean noErasableContent)
    {
        this.noErasableContent = noErasableContent;
    }

    public boolean isBigData()
    {
        return bigData;
    }

    public void setBigData(boolean bigData)
    {
        this.bigData = bigData;
    }

    public UserSynchronizationType getSsoUserSynchronization()
    {
        return ssoUserSynchronization;
    }

    public void setSsoUserSynchronization(UserSynchronizationType ssoUserSynchronization)
    {
        this.ssoUserSynchronization = ssoUserSynchronization;
    }

    /**
     * Find column by field name or id.
     *
     * @param fieldName
     *            column field name or id
     * @return column instance
     */
    public Column getColumnByFieldName(String fieldName)
    {
        // Matches on either the field name or the id, and the first matching column wins.
        // getField() is dereferenced without a check, so every column must have a non-null field.
        for (Column column : columns)
        {
            String id = column.getId();

            if ((column.getField().equals(fieldName) || (id != null && id.equals(fieldName))))
            {
                return column;
            }
        }
        return null;
    }

    /**
     * Find column by name.
     *
     * @param columnName
     *            column name
     * @return column instance
     */
    public Column getColumnByName(String columnName)
    {
        for (Column column : columns)
        {
            // Needs each column name to be non-null; a null columnName simply never matches.
            if (column.getName().equals(columnName))
            {
                return column;
            }
        }
        return null;
    }

    /**
     * Find column by localized name.
     *
     * @param columnName
     *            localized column name
     * @return column instance
     */
    public Column getColumnByLocalizedName(String columnName)
    {
        for (Column column : columns)
        {
            // Matches a translation in any locale. For example, with nameI18n
            // {"de":"Preis","fr":"Prix"}, both "Preis" and "Prix" find this column.
            if ((column.getNameI18n() != null) && column.getNameI18n().containsValue(columnName))
            {
                return column;
            }
        }
        return null;
    }

    public Column getColumnByFieldAndDataType(String field, String dataType)
    {
        for (final Column column : columns)
        {
            // Uses the null-safe helper, so a null field or null dataType matches a column whose
            // value is also null.
            if (equals(column.getField(), field) && equals(column.getDataTypeDefinitionId(), dataType))
            {
                return column;
            }
        }
        return null;
    }

    /**
     * Two-argument helper, separate from equals(Object): two nulls are equal, null and non-null
     * are not, otherwise obj1.equals decides.
     */
    private boolean equals(Object obj1, Object obj2)
    {
        if (obj1 == null)
        {
            return obj2 == null;
        }
        return obj1.equals(obj2);
    }

    public Collection<Column> getColumnsByDataType(String dataType)
    {
        // Always returns a new list, empty when nothing matches; columns with a null data type id
        // are skipped.
        Collection<Column> resultColumns = new ArrayList<Column>();
        for (Column column : columns)
        {
            if (column.getDataTypeDefinitionId() != null && column.getDataTypeDefinitionId().equals(dataType))
            {
                resultColumns.add(column);
            }
        }
        return resultColumns;
    }

    public Collection<Column> getColumnsByDataType(Collection<String> dataTypes)
    {
        Collection<Column> resultColumns = new ArrayList<Column>();
        // A null or empty dataTypes collection returns an empty list without reading columns.
        if (dataTypes != null && !dataTypes.isEmpty())
        {
            for (Column column : columns)
            {
                if (dataTypes.contains(column.getDataTypeDefinitionId()))
                {
                    resultColumns.add(column);
                }
            }
        }
        return resultColumns;
    }

    /**
     * Find a table column by its name and locale.
     * The locale is used to obtain a translated column name .
     *
     * @param columnName
     *            The name of the column.
     * @param locale
     *            The locale to search for the column name.
     * @return The found column.
     */
    public Column findColumn(String columnName, String locale)
    {
        for (Column column : columns)
        {
            String name = column.getName();
            // With a locale whose translation exists, only the translated name is compared;
            // otherwise the base name is used. For example, with locale "fr", name "Price" and
            // nameI18n {"fr":"Prix"}, "Prix" matches and "Price" does not.
            if (locale != null)
            {
                Map<String, String> nameI18n = column.getNameI18n();
                if (nameI18n != null && nameI18n.containsKey(locale))
                {
                    name = nameI18n.get(locale);
                }
            }

            // The base name must be non-null, and so must a translation used in its place.
            if (name.equals(columnName))
            {
                return column;
            }
        }

        return null;
    }

    /**
     * Find table name by locale.
     *
     * @param locale locale
     * @return found table name
     */
    public String getNameByLocale(String locale)
    {
        String resultName = getName();
        // An empty translation counts as missing. For example, nameI18n {"de":""} with locale "de"
        // returns getName().
        if (locale != null && nameI18n != null && StringUtils.isNotEmpty(nameI18n.get(locale)))
        {
            resultName = nameI18n.get(locale);
        }
        return resultName;
    }

    @Override
    public boolean equals(Object o)
    {
        // Identity rests on the id alone: tables with equal ids are equal whatever their other
        // fields, and a table with a null id equals nothing, not even itself.
        if (o instanceof Table)
        {
            if (getId() == null)
            {
                return false;
            }
            return getId().equals(((Table) o).getId());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Needs a non-null id, since getId() is dereferenced; a table must have its id before it
        // goes into a hash-based collection.
        return getId().hashCode();
    }

    @Override
    public String toString()
    {
        // Prints the raw allowReplication field, not the derived replication type, and leaves out
        // most other fields.
        return "Table{" + "id='" + getId() + '\'' + ", name='" + name + '\'' + ", company='" + company + '\''
                + ", appId='" + appId + '\'' + ", allowReplication='" + allowReplication + '\'' + ", columns="
                + columns + ", noErasableContent='" + noErasableContent + '\'' + ", encrypt='" + encrypt + '\'' + '}';
    }

    public long getCreatedOn()
    {
        return createdOn;
    }

    public void setCreatedOn(long createdOn)
    {
        this.createdOn = createdOn;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public Map<String, Set<String>> getReferences()
    {
        return references;
    }

    public void setReferences(Map<String, Set<String>> references)
    {
        this.references = references;
    }

    @Override
    public void setAnonymous(String key, Object value)
    {
        // "$lastModificationSource" is dropped rather than kept as an anonymous property; every
        // other key goes to the superclass. A null key throws here.
        if (key.equals("$lastModificationSource"))
        {
            return;
        }
        super.setAnonymous(key, value);
    }

    public MapPopup getMapPopup()
    {
        return mapPopup;
    }

    public void setMapPopup(MapPopup mapPopup)
    {
        this.mapPopup = mapPopup;
    }

    public Map<String, Object> getUpdateInfo()
    {
        return updateInfo;
    }

    public void setUpdateInfo(Map<String, Object> updateInfo)
    {
        this.updateInfo = updateInfo;
    }

    public void setRecordUserAccessFilter(RecordUserAccessFilter recordUserAccessFilter)
    {
        this.recordUserAccessFilter = recordUserAccessFilter;
    }

    public RecordUserAccessFilter getRecordUserAccessFilter()
    {
        return recordUserAccessFilter;
    }

    public RecordDataAccessFilter getRecordDataAccessFilter()
    {
        return recordDataAccessFilter;
    }

    public void setRecordDataAccessFilter(RecordDataAccessFilter recordDataAccessFilter)
    {
        this.recordDataAccessFilter = recordDataAccessFilter;
    }
    
    public RecordRoleAccessFilter getRecordRoleAccessFilter()
    {
        return recordRoleAccessFilter;
    }

    public void setRecordRoleAccessFilter(RecordRoleAccessFilter recordRoleAccessFilter)
    {
        this.recordRoleAccessFilter = recordRoleAccessFilter;
    }

    public TableMenus getTableMenus()
    {
        return tableMenus;
    }

    public void setTableMenus(TableMenus tableMenus)
    {
        this.tableMenus = tableMenus;
    }

    /**
     * Paired with isHistoricize; the field's default is true.
     */
    public void setHistoricize(boolean historicize)
    {
        this.historicize = historicize;
    }

    public boolean isHistoricize()
    {
        return historicize;
    }

    /**
     * Stored as a plain string next to the bigData flag, but the two are set independently and
     * nothing here links them.
     */
    public void setBigDataFilterColumn(String bigDataFilterColumn)
    {
        this.bigDataFilterColumn = bigDataFilterColumn;
    }

    public String getBigDataFilterColumn()
    {
        return bigDataFilterColumn;
    }
}
