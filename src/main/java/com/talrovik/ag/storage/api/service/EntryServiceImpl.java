/*
 * Creates, validates, reads and updates table entries, which are mutable maps of field values, and
 * stores them as documents in a repository. Adding an entry runs the optional validation (default
 * enrichment, loading of pointer and assignment targets, column rules, custom expressions and
 * uniqueness), then stamps system fields, saves files, fills references, computes "$uniqueKeys"
 * and stores the batch, and finally links files and back references using each stored "_id".
 * Updating an entry fetches the stored document first, carries counters, setCurrent dates,
 * not-editable fields and system keys over from it, validates and saves, then mirrors assignment
 * changes into related tables. Keys starting with "$" or "_" are treated as system fields
 * throughout. Callers' maps are changed in place, so they see enrichment and removed keys after
 * any call.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.UserContext;
import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.RowValidationAction;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.DetailedException;
import com.talrovik.ag.storage.api.error.ProcessException;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.StorageException.ErrorType;
import com.talrovik.ag.storage.api.error.StorageRuntimeException;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.api.util.ColumnUtil;
import com.talrovik.ag.storage.api.validation.EntryValidator;
import com.talrovik.ag.storage.couch.changelog.ChangeLog;
import com.talrovik.ag.storage.couch.changelog.OptionalValue;
import com.talrovik.ag.storage.couch.repository.CouchValueMapper;
import com.talrovik.ag.storage.couch.repository.DocumentRepository;
import com.talrovik.ag.storage.couch.repository.TableRepository;
import com.talrovik.ag.storage.couch.service.enrich.RowEnricher;
import com.talrovik.ag.storage.couch.service.enrich.ValueResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entries service implementation
 *
 */
public class EntryServiceImpl implements EntryService {

    /**
     * getClass() makes a subclass log under its own class name rather than this one.
     */
    protected final Logger  logger = LoggerFactory.getLogger(getClass());
    /**
     * Most internal calls reach this repository through getEntryDao(), so a subclass that
     * overrides that accessor changes where they go.
     */
    private final DocumentRepository     entryDao;
    private final FileService     fileService;
    /**
     * Used to look up the entry's own table, the tables named in uniqueInside settings and the
     * related tables of assignment columns.
     */
    private final TableRepository        tableDao;
    /**
     * Turns column values into the stored key values and records uniqueness; in this class a false
     * return from updateColumn or updateColumnByName counts as a conflict.
     */
    private final CouchValueMapper uniqueResultDao;
    /**
     * Evaluates both the row validation expressions and the table's editable expression through
     * executeLogicalExpression.
     */
    private final ValueResolver   expressionEvaluator;
    /**
     * Its enrich is called on every entry before validation, on both the add and the update path.
     */
    protected final RowEnricher defaultValueHelper;

    /**
     * Pairs one entry under validation with the referenced documents fetched for it;
     * loadDependencies fills the list and prepareEntry consumes it.
     */
    private static class Dependency {

        private String entryId;
        private Map<String, Object> entry;
        private List<Map<String, Object>> dependencies;

        /**
         * entryId is read once from "_id", so on the add path a new entry carries the "new key"
         * placeholder set by addEntriesValidate.
         */
        public Dependency(Map<String, Object> entry, List<Map<String, Object>> dependencies) {
            this.entryId = (String) entry.get("_id");
            this.entry = entry;
            this.dependencies = dependencies;
        }
    }

    /**
     * All collaborators are injected and kept in final fields; the service keeps no other mutable
     * state between calls.
     */
    public EntryServiceImpl(DocumentRepository entryDao, FileService fileService, TableRepository tableDao, CouchValueMapper uniqueResultDao, ValueResolver expressionEvaluator, RowEnricher defaultValueHelper) {
        this.entryDao = entryDao;
        this.fileService = fileService;
        this.tableDao = tableDao;
        this.uniqueResultDao = uniqueResultDao;
        this.expressionEvaluator = expressionEvaluator;
        this.defaultValueHelper = defaultValueHelper;
    }

    /**
     * Resolves the table from its id and delegates with userAction false; a null or empty id fails
     * with IllegalArgumentException and an unknown id with ProcessException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addEntry(String tableId, Map<String, Object> entry, AgUser user, UserContext userContext) throws StorageException, DetailedException, ProcessException {
        if (tableId == null || tableId.isEmpty()) {
            throw new IllegalArgumentException("tableId is null");
        }
        Table table = tableDao.getTable(tableId);

        if (table == null) {
            throw new ProcessException("table with id=" + tableId + " doesn't exist");
        }

        this.addEntry(table, entry, user, userContext);
    }

    @Override
    public void addEntry(Table table, Map<String, Object> entry, AgUser user, UserContext userContext) throws StorageException, DetailedException {
        // Treats the call as a non-user action, so validation actions of type USER are skipped.
        addEntry(table, entry, user, false, userContext);
    }

    @Override
    public void addEntry(Table table, Map<String, Object> entry, AgUser user, boolean userAction, UserContext userContext) throws StorageException, DetailedException {
        // Wraps the single entry in a one-element list and builds a fresh ChangeLog from the
        // anonymous flag, so userContext must not be null here; validation is not skipped.
        addEntries(table, Collections.singletonList(entry), user, userAction, false, new ChangeLog(userContext.isAnonymous()), userContext);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addEntries(Table table, List<Map<String, Object>> entries,
                           AgUser user, boolean userAction, boolean skipValidation, ChangeLog changeLog, UserContext userContext) throws StorageException, DetailedException {
        // Start time for the four-part trace line written at the end.
        long start = System.currentTimeMillis();

        // Validate all entries
        if (!skipValidation) {
            // Validation works on the caller's maps: it restores "_id" and "$tableId" afterwards,
            // but enrichment, loaded pointer values and the removal of keys with no column stay in
            // the entries.
            addEntriesValidate(table, entries, user, userAction, changeLog);
        }

        // Need to check if service provide additional userId
        //TODO check if we should filter columns here
        List<List<FileContainer>> fileFields = new ArrayList<List<FileContainer>>(entries.size());
        // Every entry gets the table's id, company and, when set, app id, overwriting any values
        // the caller supplied for those keys.
        for (Map<String, Object> entry : entries) {
            entry.put("$tableId", table.getId());
            entry.put("$company", table.getCompany());
            if (table.getAppId() != null) {
                entry.put("$appId", table.getAppId());
            }
            // See getCreatedBy: the creator is the real user unless a hidden context names another
            // user id.
            entry.put("$createdBy", getCreatedBy(userContext, user));

            // No entry id exists yet, so null is passed; the returned containers are kept by index
            // so they can be tied to the entry's id once it is stored.
            List<FileContainer> fileField = fileService.saveFiles(null, entry, table);
            fileFields.add(fileField);

            // Only columns of data type dateTime, date or time can be auto-filled here.
            Collection<Column> dateTimeColumns = table.getColumnsByDataType(Arrays.asList(
                    "dateTime", "date",
                    "time"));
            for (Column column : dateTimeColumns) {
                // A setCurrent column left empty takes "$createdOn" when present, else the current
                // time in milliseconds; for example an empty "closedAt" with "$createdOn" 1000
                // becomes 1000, while a supplied value is left alone.
                boolean setCurrent = Boolean.TRUE.equals(column.getSettings().get("setCurrent"));
                if (setCurrent && entry.get(column.getField()) == null) {
                    if (entry.get("$createdOn") != null) {
                        entry.put(column.getField(), entry.get("$createdOn"));
                    } else {
                        entry.put(column.getField(), System.currentTimeMillis());
                    }
                }
            }
        }
        // Marks the end of per-entry preparation for the timing breakdown.
        long time1 = System.currentTimeMillis();
        // References are filled and unique keys computed for the whole batch before the single
        // storeDocuments call.
        getEntryDao().fillReferences(table, entries);
        prepareUniqueKeyValues(table, entries);
        getEntryDao().storeDocuments(entries, userContext);
        long time2 = System.currentTimeMillis();
        // fileFields and entries were appended in the same order, so index i pairs an entry with
        // its own saved files; "_id" is read only after storeDocuments has run.
        for (int i = 0; i < entries.size(); ++i) {
            fileService.addEntryIdToFilesSecurityFields(fileFields.get(i), (String) entries.get(i).get("_id"));
            // An empty previous entry makes every currently assigned id count as newly added, so
            // each related entry gets a back reference.
            updateBackReferences(table, entries.get(i), new HashMap<String, Object>());
        }
        
        long end = System.currentTimeMillis();
        // Logs total time, then preparation, storing and post-store work, each in milliseconds.
        logger.trace("addEntries time: {}ms ({}, {}, {}) - {}", (end - start), (time1 - start), (time2 - time1), (end - time2), table.getId());
    }

    /**
     * Falls back to the acting user's id unless the context is hidden and carries its own user id;
     * for example a hidden context with user id "svc" yields "svc", while a visible one yields
     * user.getUserId().
     */
    private String getCreatedBy(UserContext userContext, AgUser user) {
        if (userContext == null || !userContext.isHidden()) {
            return user.getUserId();
        }

        String createdBy = userContext.getUserId();
        if (createdBy == null) {
            return user.getUserId();
        }
        return createdBy;
    }

    /**
     * Groups the table's columns by unique key name and writes the grouped values into each entry.
     */
    private void prepareUniqueKeyValues(Table table, List<Map<String, Object>> entries) {
        prepareUniqueKeyValues(entries, ColumnUtil.groupByUniqueKeys(table));
    }

    /**
     * Replaces any "$uniqueKeys" already in the entry with one {name, value} map per key group;
     * with no unique keys the list is empty.
     */
    private void prepareUniqueKeyValues(List<Map<String, Object>> entries, Map<String, List<Column>> map) {
        for (Map<String, Object> entry : entries) {

            List<Map> uniqueKeys = new ArrayList<Map>();

            for (Map.Entry<String, List<Column>> columns : map.entrySet()) {
                Map<String, Object> uniqueKey = new HashMap<String, Object>();
                uniqueKey.put("name", columns.getKey());
                // The values of all columns in a group are combined into one value, which is then
                // stored as a string.
                OptionalValue optionalValue = uniqueResultDao.toCouchValues(columns.getValue(), entry);
                if (optionalValue != null) {
                    uniqueKey.put("value", optionalValue.getValue().toString());
                } else {
                    // A null result from toCouchValues is stored as an empty string rather than
                    // left out, so every group has an entry.
                    uniqueKey.put("value", "");
                }
                uniqueKeys.add(uniqueKey);
            }
            entry.put("$uniqueKeys", uniqueKeys);
        }
    }

    /**
     * Single-entry form of addEntriesValidate; it restores the same temporary keys afterwards.
     */
    @Override
    public void addEntryValidate(Table table, Map<String, Object> entry, AgUser user, boolean userAction, ChangeLog changeLog) throws StorageException, DetailedException {
        addEntriesValidate(table, Collections.singletonList(entry), user, userAction, changeLog);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addEntriesValidate(Table table, List<Map<String, Object>> entries, AgUser user, boolean userAction, ChangeLog changeLog) throws StorageException, DetailedException {
        // Both table and user are required; a null for either fails before any entry is touched.
        if (table == null) {
            throw new IllegalArgumentException("table is null");
        }

        if (user == null) {
            throw new IllegalArgumentException("actor is null");
        }
        
        try {
            for (Map<String, Object> entry : entries) {
                if (entry == null) {
                    throw new IllegalArgumentException("entry is null");
                }
                // New file values (without an id) get a current timestamp before validation sees
                // them.
                setFileFields(entry, table);
                
                // Defaults are applied before validation, so the rules check the enriched values.
                defaultValueHelper.enrich(entry, table);

                // True when the caller supplied an id; such an id is kept and not removed in the
                // finally block.
                boolean valueGenerated = entry.get("_id") != null;
                // set the temporary value of ID to avoid validation failure
                if (!valueGenerated) {
                    // Per the existing comment, the placeholder only lets validation run;
                    // checkUniqueValues still receives null as the entry id on this path.
                    entry.put("_id", "new key");
                }
                // prepareEntry only fills pointer values and assignment names when "$tableId"
                // equals the table's id, so this must be set before loadDependencies.
                entry.put("$tableId", table.getId());
            }
            
            // Fills pointer values and assignment names from the referenced documents, which
            // validateEntryValues and the expressions then read.
            loadDependencies(table, entries);
            for (Map<String, Object> entry : entries) {

                // Validate entry
                validateEntry(entry, table, userAction);

                // Validate entry values uniqueness
                String failedValues = checkUniqueValues(entry, null, table, changeLog);
                // An empty string means every unique check passed; otherwise the comma-joined
                // field and key list is used as both message and details.
                if (!failedValues.isEmpty()) {
                    throw new DetailedException(failedValues, failedValues);
                }
            }
        } finally {
            // return entry values into initial state
            for (Map<String, Object> entry : entries) {
                // Only the placeholder is removed; a caller-supplied id stays in the entry.
                if ("new key".equals(entry.get("_id"))) {
                    entry.remove("_id");
                }
                // Removed even if the caller set it; addEntries puts it back right after
                // validation.
                entry.remove("$tableId");
            }
        }
    }

    /**
     * @return list of columns names which contains not unique values
     */
    private String checkUniqueValues(Map<String, Object> entry, String entryId, Table table, ChangeLog changeLog) {
        // entryId is null for new entries and the stored id for updates; single-column unique
        // checks run while the columns are scanned, and composite unique keys are checked
        // afterwards.
        final boolean changeLogEnabled = changeLog.isEnabled();

        // Read only when changeLogEnabled is true, so the null here is never dereferenced.
        final ChangeLog.UniqueChangeLog uniqueChangeLog = changeLogEnabled ? changeLog.getUniqueLog() : null;

        List<String> failedValues = new ArrayList<String>();
        // One timestamp is shared by all composite key claims recorded in this call.
        String timestamp = Long.toString(System.currentTimeMillis());
        Map<String, List<Column>> map = new HashMap<String, List<Column>>();
        // Each column is added to the group of every unique key it lists, so one column can belong
        // to several groups.
        for (Column column : table.getColumns()) {
            if (!column.getUniqueKeys().isEmpty()) {
                for (String key : column.getUniqueKeys()) {
                    if (!map.containsKey(key)) {
                        map.put(key, new ArrayList<Column>());
                    }
                    map.get(key).add(column);
                }
            }
            String fieldName = column.getField();
            Object value = entry.get(fieldName);
            // A taken value adds the field name to the failures; the uniqueInside targets are only
            // checked when the value is free in its own table.
            if (column.isUnique()) {
                if (!uniqueResultDao.updateColumn(table, entryId, column, uniqueResultDao.toCouchValue(column, value), changeLog)) {
                    failedValues.add(fieldName);
                } else {
                    // Each uniqueInside item names a table ("category") and a field ("item");
                    // unknown tables or fields are skipped without error.
                    List<Map> uniqueInsideArray = (List<Map>) column.getSettings().get("uniqueInside");
                    if (!CollectionUtils.sizeIsEmpty(uniqueInsideArray)) {
                        for (Map uniqueInside : uniqueInsideArray) {
                            String uniqueCategoryId = (String) uniqueInside.get("category");
                            String uniqueItemId     = (String) uniqueInside.get("item");

                            Table uniqueTable = tableDao.getTable(uniqueCategoryId);
                            if (uniqueTable == null) {
                                continue;
                            }

                            Column uniqueColumn = uniqueTable.getColumnByFieldName(uniqueItemId);
                            if (uniqueColumn == null) {
                                continue;
                            }

                            // The value is converted with this table's column, not the target one;
                            // a field can be listed more than once if several targets fail.
                            if (!uniqueResultDao.updateColumn(uniqueTable, entryId, uniqueColumn, uniqueResultDao.toCouchValue(column, value), changeLog)) {
                                failedValues.add(fieldName);
                            }
                        }
                    }
                }

            }
        }
        // Each composite key checks the combined value of all its columns, so only the full
        // combination must be unique.
        for (Map.Entry<String, List<Column>> e : map.entrySet()) {
            String name = e.getKey();
            List<Column> cs = e.getValue();
            OptionalValue value = uniqueResultDao.toCouchValues(cs, entry);
            if (!uniqueResultDao.updateColumnByName(table, entryId, name, value, changeLog)) {
                notUniqueError(failedValues, e, name);
            } else if (changeLogEnabled) {
                // When a change log is enabled, a false return from addIfAbsent is treated as a
                // conflict just like a failed repository update.
                if (!uniqueChangeLog.addIfAbsent(table.getId(), name, value, timestamp)) {
                    notUniqueError(failedValues, e, name);
                }
            }
        }
        // Comma-joined list, for example "email,$uniqueKeys:k1:a$b"; empty when nothing failed.
        return StringUtils.join(failedValues, ",");
    }

    /**
     * Adds a failure of the form "$uniqueKeys:<name>:<field>$<field>", for example key "k1" over
     * fields a and b gives "$uniqueKeys:k1:a$b".
     */
    private void notUniqueError(List<String> failedValues, Map.Entry<String, List<Column>> e, String name) {
        StringBuffer buf = new StringBuffer();
        buf.append("$uniqueKeys");
        buf.append(':');
        buf.append(name);
        buf.append(':');
        for (Column c : e.getValue()) {
            buf.append(c.getField());
            buf.append('$');
        }
        // Drops the separator after the last field; with no columns the text ends in ':' and is
        // kept as is.
        if (buf.charAt(buf.length() - 1) == '$') {
            buf.deleteCharAt(buf.length() - 1);
        }
        failedValues.add(buf.toString());
    }

    /**
     * Validates values for the specified columns in the entry against rules
     * specified in the table.
     *
     * @param entry the entry to validate
     * @param table contains rules for validation
     * @param columns the columns of the specified table to validate
     * @throws StorageException if there are some invalid or non-existing values
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void validateEntryValues(Map<String, Object> entry, Table table, List<Column> columns) throws StorageException {
        // Column-level rules run first and throw on the first invalid value before the dependency
        // checks below.
        EntryValidator.validateEntry(entry, table, columns);

        //We need to check if dependencies are valid
        for (Column column : columns) {
            // For a pointer with dependsOnColumns, each item's "category" names a field of this
            // entry and "item" a field of the pointed-to entry; both must refer to the same id,
            // for example city {id: C1} and country {id: X} pass only if C1's item field has id X.
            if ("pointer".equals(column.getDataTypeDefinitionId())) {
                List<Map> dependsOnColumns = (List<Map>) column.getSettings().get("dependsOnColumns");
                if (dependsOnColumns != null) {
                    for (Map dependsOnColumn : dependsOnColumns) {
                        String dependency = (String) dependsOnColumn.get("category");
                        Object dependencyObject = entry.get(dependency);
                        if (dependencyObject == null) {
                            // No value in the dependency field means there is nothing to compare,
                            // so the check is skipped.
                            continue;
                        }
                        String dependencyId = (String) ((Map) dependencyObject).get("id");

                        Object pointerObject = entry.get(column.getField());
                        if (pointerObject == null) {
                            continue;
                        }
                        String entryId = (String) ((Map) entry.get(column.getField())).get("id");

                        //TODO: fix retrieving pointer value
                        Map<String, Object> actualDependencyEntry = getEntryDao().fetchDocument(entryId);
                        // Targets of type "tempRow" are exempt from the dependency check.
                        if ("tempRow".equals(actualDependencyEntry.get("$type"))) {
                            continue;
                        }

                        Object actualDependencyObject = actualDependencyEntry.get(dependsOnColumn.get("item"));
                        // The pointed-to entry has no value in the named field, so the dependency
                        // cannot be confirmed.
                        if (actualDependencyObject == null) {
                            throw new StorageException(ErrorType.ENTRY_COLUMN_VALUE_INVALID, new FormattedMessage("Entry is not valid because dependency record does not exist. Table: {0}, column: {1}, entry: {2}, dependency: {3}", table.getId(), column.getField(), entry.get("_id"), dependsOnColumn.get("item")),
                                    StorageException.constructSettingDetails(column.getField(), "dependsOnColumns"));
                        }

                        String actualDependencyValueId = (String) ((Map) actualDependencyObject).get("id");
                        // Both sides must carry the same "id"; a different id fails with
                        // ENTRY_COLUMN_VALUE_INVALID.
                        if (!actualDependencyValueId.equals(dependencyId)) {
                            throw new StorageException(ErrorType.ENTRY_COLUMN_VALUE_INVALID, new FormattedMessage("Entry is not valid because it does not past dependency record. Table: {0}, column: {1}, entry: {2}, dependency: {3}", table.getId(), column.getField(), entry.get("_id"), dependsOnColumn.get("item")),
                                    StorageException.constructSettingDetails(column.getField(), "dependsOnColumns"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Column rules and expressions run on the full entry before keys without a matching column are
     * stripped, so expressions can still read such keys.
     */
    private void validateEntry(Map<String, Object> entry, Table table, boolean userAction) throws StorageException {
        validateEntryValues(entry, table, table.getColumns());
        validateCustomExpressions(userAction, table, entry);
        // remove undefined values to avoid incorrect parsing process
        Iterator<Map.Entry<String, Object>> it = entry.entrySet().iterator();
        // The iterator's remove is used because removing through the map during iteration would
        // fail.
        while (it.hasNext()) {
            String key = it.next().getKey();
            if (key.startsWith("_") || key.startsWith("$")) {
                continue;
            }
            if (table.getColumnByFieldName(key) == null) {
                // Both branches remove the key; "visible" and "selected" end the same way as any
                // other unknown key.
                if (key.equals("visible") || key.equals("selected")) {
                    // FIXME, WORKAROUND remove these properties
                    it.remove();
                    continue;
                }
                // FIXME, check this values
				it.remove();
            }
        }
    }

    /**
     * Validates custom expressions for table.
     */
    private void validateCustomExpressions(boolean userAction, Table table, Map<String, Object> entry) throws StorageException {
        // No validation actions means nothing to check.
        if (table.getValidationActions() == null || table.getValidationActions().isEmpty()) {
            return;
        }

        for (RowValidationAction action : table.getValidationActions()) {
            // USER actions apply only to user actions; every other action type is evaluated on
            // every call.
            if (action.getType() == RowValidationAction.Type.USER && !userAction) {
                // user expressions are only checked for user actions
                continue;
            }
            // Evaluation stops at the first failing action, which is reported with the table id
            // and the expression.
            if (!executeLogicalExpression(action.getExpression(), table, entry)) {
                throw new StorageException(ErrorType.EXPRESSION_VALIDATION_FAILED,
                        new FormattedMessage("Validation expression failed. Table: {0}, expression: {1}, entry: {2}", table.getId(), action.getExpression(), entry),
                        Pair.of("tableId", table.getId()), Pair.of("expression", action.getExpression()));
            }
        }
    }

    /**
     * Keeps two-way assignment links in step: for each "other" assignment column whose related
     * column points back to this table, ids added since previousEntry gain a reference to this
     * entry and ids removed lose it, and the changed related entries are saved per table.
     */
    protected void updateBackReferences(Table table, Map<String, Object> currentEntry, Map<String, Object> previousEntry) {
        String entryId = (String) currentEntry.get("_id");

        Map<String, List<AssignmentAction>> references = new HashMap<>();
        Map<String, Table> tables = new HashMap<>();
        for (Column column : table.getColumnsByDataType("assignment")) {
            String backReferenceField = (String) column.getSettings().get("relatedColumnName");
            // Only assignment columns with a relatedColumnName and type "other" need back
            // reference upkeep.
            if (backReferenceField != null && "other".equals(column.getSettings().get("type"))) {
                //this column requires back reference maintenance
                String relatedTableId = (String) column.getSettings().get("tableId");
                Table relatedTable = tableDao.getTable(relatedTableId);
                if (relatedTable == null) {
                    continue;
                }
                Column relatedColumn = relatedTable.getColumnByFieldAndDataType(backReferenceField, "assignment");
                // The related column must be an assignment column whose tableId points back to
                // this table; otherwise the column is skipped.
                if (relatedColumn == null
                        || !table.getId().equals(relatedColumn.getSettings().get("tableId"))) {
                    //incorrect settings
                    continue;
                }
                // The current and previous lists are diffed into add and remove actions keyed by
                // related entry id.
                addAssignmentActions(relatedTable, relatedColumn, (List<Map<String, Object>>) currentEntry.get(column.getField()),
                        (List<Map<String, Object>>) previousEntry.get(column.getField()), references);
                // Kept so the related table can be passed to fillReferences when its entries are
                // saved.
                tables.put(relatedTable.getId(), relatedTable);
            }
        }

        // All related entries, across every related table, are fetched in one call.
        Collection<Map<String, Object>> relatedEntries = getEntryDao().getDocuments(references.keySet());
        Map<String, List<Map<String, Object>>> modifiedEntries = new HashMap<String, List<Map<String, Object>>>();
        for (Map<String, Object> relatedEntry : relatedEntries) {

            List<AssignmentAction> actions = references.get(relatedEntry.get("_id").toString());
            // Grouped by the first action's table; the entry is queued for saving even if none of
            // its actions change it.
            computeIfAbsent(actions.get(0).table.getId(), modifiedEntries).add(relatedEntry);

            for (AssignmentAction action : actions) {
                List<Map<String, Object>> assignedEntries = (List<Map<String, Object>>) relatedEntry.get(action.columnField);

                // An id that is already listed is not added again, and a missing list is created.
                if (action.add) {
                    boolean added = false;
                    if (assignedEntries != null) {
                        for (Map<String, Object> ref : assignedEntries) {
                            if (entryId.equals(ref.get("id"))) {
                                added = true;
                                break;
                            }
                        }
                    } else {
                        assignedEntries = new ArrayList<Map<String, Object>>();
                    }
                    if (added) {
                        continue;
                    }
                    Map<String, Object> newMap = new HashMap<String, Object>();
                    newMap.put("id", entryId);

                    //FIXME: remove assumptions about code field name, add name to update request
                    newMap.put("name", currentEntry.get(action.table.getColumnByFieldName(action.columnField).getSettings().get("nameColumnField")));
                    assignedEntries.add(newMap);
                    relatedEntry.put(action.columnField, assignedEntries);
                } else {
                    // Every reference to this entry's id is removed; a missing list means there is
                    // nothing to remove.
                    if (assignedEntries == null) {
                        continue;
                    }
                    // this is a delete operation
                    // we need to remove back reference
                    // to entry
                    Iterator<Map<String, Object>> it = assignedEntries.iterator();
                    while (it.hasNext()) {
                        Map<String, Object> map = it.next();
                        if (entryId.equals(map.get("id"))) {
                            it.remove();
                        }
                    }
                }
            }
        }
        // Each related table's entries get references filled and are saved in one batch under a
        // separate UserContext.
        for (Map.Entry<String, List<Map<String, Object>>> e : modifiedEntries.entrySet()) {
            getEntryDao().fillReferences(tables.get(e.getKey()), e.getValue());
            getEntryDao().saveDocuments(e.getValue(), new UserContext(null, "back references update"), true);
        }
    }

    /**
     * Turns the difference of two reference lists into actions; for example current [A, B] and
     * previous [B, C] give an add for A and a remove for C, while B is untouched.
     */
    private void addAssignmentActions(Table assignedTable, Column assignmentColumn,
                                      List<Map<String, Object>> currentReferences, List<Map<String, Object>> previousReferences,
                                      Map<String, java.util.List<AssignmentAction>> references) {
        List<String> currentAssignedIds = getAssignedEntries(currentReferences);
        List<String> previousAssignedIds = getAssignedEntries(previousReferences);

        // The ids found in both lists are removed from each side, leaving only the additions and
        // removals.
        List<String> processed = new ArrayList<String>(currentAssignedIds);
        processed.retainAll(previousAssignedIds);

        currentAssignedIds.removeAll(processed);
        previousAssignedIds.removeAll(processed);

        //currentAssignedIds now contain only newly added assigned entries
        //previousAssignedIds now contain only old  entries
        for (String entryId : currentAssignedIds) {
            computeIfAbsent(entryId, references).add(new AssignmentAction(true, assignedTable, assignmentColumn.getField()));
        }
        for (String entryId : previousAssignedIds) {
            computeIfAbsent(entryId, references).add(new AssignmentAction(false, assignedTable, assignmentColumn.getField()));
        }
    }

    /**
     * Returns the list stored under key, creating and storing an empty one on first use.
     */
    private <T> List<T> computeIfAbsent(String key, Map<String, List<T>> list) {
        if (!list.containsKey(key)) {
            list.put(key, new ArrayList<T>());
        }
        return list.get(key);
    }

    /**
     * Returns the "id" of each reference in order; null or empty input gives an empty list.
     */
    private List<String> getAssignedEntries(List<Map<String, Object>> assignedReferences) {
        if (assignedReferences == null || assignedReferences.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> result = new ArrayList<String>(assignedReferences.size());
        for (Map<String, Object> map : assignedReferences) {
            result.add((String) map.get("id"));
        }
        return result;
    }

    @Override
    public Map<String, Object> getEntryById(String entryId) {
        if (entryId == null || entryId.isEmpty()) {
            throw new IllegalArgumentException("entryId is null or empty");
        }
        long start = System.currentTimeMillis();
        Map<String, Object> result = getEntryDao().getDocument2(entryId);
        long end = System.currentTimeMillis();
        logger.trace("getEntryById time: {}ms ({})", (end - start), (result != null?result.get("$tableId"):""));
        return result;
    }

    @Override
    public Map<String, Object> getEntryById(String entryId, Table table) {
        Map<String, Object> result = this.getEntryById(entryId);
        if (result != null && table != null && !table.getId().equals(result.get("$tableId"))) {
            throw new IllegalArgumentException("Entry belongs to incorrect table: " + entryId
                    + ", expected table: " + table.getId());
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getEntriesByIds(Collection<String> entryIds, Table table) {
        List<Map<String, Object>> result = this.getEntriesByIds(entryIds);
        for (Map<String, Object> entry : result) {
            if (entry != null && table != null && !table.getId().equals(entry.get("$tableId"))) {
                throw new IllegalArgumentException("Entry belongs to incorrect table: " + entry.get("$tableId")
                        + ", expected table: " + table.getId());
            }
        }
        return result;
    }

    @Override
    public List<Map<String, Object>> getEntriesByIds(Collection<String> entryIds) {
        if (entryIds == null || entryIds.isEmpty()) {
            return Collections.emptyList();
        }
        return getEntryDao().getDocuments(entryIds);
    }

    @Override
    public boolean updateEntry(Map<String, Object> entry, UserContext userContext) throws StorageException, DetailedException, ProcessException {
        String tableId = entry.get("$tableId").toString();
        Table table = tableDao.getTable(tableId);

        if (table == null) {
            throw new ProcessException("table with id=" + tableId + " doesn't exist");
        }

        return this.updateEntry(table, entry, userContext);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, UserContext userContext) throws StorageException, DetailedException {
        return updateEntry(table, entry, false, userContext);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean userAction, UserContext userContext) throws StorageException, DetailedException {
        return updateEntry(table, entry, userAction, false, userContext);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean userAction, boolean skipValidation, UserContext userContext) throws StorageException, DetailedException {
        // By default only "$uiChangedFields" is overwritten from the incoming entry rather than
        // copied from the stored one.
        return updateEntry(table, entry, userAction, skipValidation, Collections.singleton("$uiChangedFields"), userContext);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean userAction, boolean skipValidation, Set<String> overwriteFields, UserContext userContext) throws StorageException, DetailedException {
        // Pointer and assignment original values are kept unless the caller asks to skip that
        // step.
        return updateEntry(table, entry, userAction, skipValidation, false, overwriteFields, userContext);
    }

    @Override
    public boolean updateEntry(Table table, Map<String, Object> entry, boolean userAction, boolean skipValidation, boolean skipPointer, Set<String> overwriteFields, UserContext userContext) throws StorageException, DetailedException {
        long start = System.currentTimeMillis();
        String entryId = entry.get("_id").toString();

        // Fetch the original entry
        Map<String, Object> storedEntry = getEntryDao().getDocument2(entryId);

        // Extension hook that runs first, before any stored values are copied.
        evaluateUiChangedFields(table, storedEntry, entry);

        // set counters
        for (Column column : table.getColumnsByDataType("counter")) {
            if (storedEntry.get(column.getField()) != null) {
                entry.put(column.getField(), storedEntry.get(column.getField()));
            }
        }

        // set date time to current if is set
        Collection<Column> dateTimeColumns = table.getColumnsByDataType(Arrays.asList(
                "dateTime", "date",
                "time"));

        // A setCurrent column keeps its stored value, else takes "$createdOn", else becomes null;
        // for example a stored "closedAt" of 500 replaces an incoming 900.
        for (Column column : dateTimeColumns) {
            boolean setCurrent = Boolean.TRUE.equals(column.getSettings().get("setCurrent"));
            if (setCurrent) {
                if (storedEntry.get(column.getField()) != null) {
                    entry.put(column.getField(), storedEntry.get(column.getField()));
                } else if (storedEntry.get("$createdOn") != null) {
                    entry.put(column.getField(), storedEntry.get("$createdOn"));
                } else {
                    entry.put(column.getField(), null);
                }
            }
        }

        // Validation runs after counters and dates are fixed and uses a fresh ChangeLog for its
        // uniqueness checks.
        if (!skipValidation) {
            // Validate all columns
            updateEntryValidate(table, entry, userAction, new ChangeLog());
        }

        // if entry updated by user remove all changes in not editable fields
        if (userAction) {
            for (Column column : table.getColumns()) {
                if (Boolean.TRUE.equals(column.getSettings().get("notEditable"))) {
                    entry.put(column.getField(), storedEntry.get(column.getField()));
                }
            }
        }

        // TODO: check that not empty files with empty ids are added to right columns
        checkFilesWithIds(entry, storedEntry, table);

        // Copy the stored system fields into the entry and keep the original
        // values of pointers and assignments
        for (Map.Entry<String, Object> e : storedEntry.entrySet()) {
            String key = e.getKey();
            boolean isSystemKey = key.startsWith("$");
            // Pointer and assignment fields keep the incoming value but gain the stored original
            // text.
            if ((!isSystemKey && !key.startsWith("_")) || overwriteFields.contains(key)) {
                if(!skipPointer) {
                    Column c = table.getColumnByFieldName(key);
                    if(c != null && "pointer".equals(c.getDataTypeDefinitionId())) {
                        mergePointerValueToSaveOriginalValue(key, entry, storedEntry);
                        continue;
                    }
                    if(c != null && "assignment".equals(c.getDataTypeDefinitionId())) {
                        mergeAssignmentValueToSaveOriginalValue(key, entry, storedEntry);
                    }
                }
                continue;
            }
            // A "$color" sent with the entry wins over the stored one, unlike other system keys.
            if(isSystemKey && "$color".equals(key) && entry.containsKey(key)) {
                // the "$color" sent with the entry is kept
                continue;
            }
            // Copies stored system keys such as "_rev" and "$createdBy" into the entry being
            // saved.
            entry.put(key, e.getValue());
        }

        // Company and app id are refreshed from the table on every save.
        entry.put("$company", table.getCompany());
        if (table.getAppId() != null) {
            entry.put("$appId", table.getAppId());
        }

        // Saved under the existing id, unlike the add path, which passes null.
        fileService.saveFiles(entryId, entry, table);

        // Same order as on the add path: references, then unique keys, then one save.
        getEntryDao().fillReferences(table, Collections.singletonList(entry));
        prepareUniqueKeyValues(table, Collections.singletonList(entry));
        boolean result = getEntryDao().saveDocument(entry, userContext, true);

        // Back references are updated only when the save reports success, and the stored entry
        // serves as the previous state.
        if (result) {
            updateBackReferences(table, entry, storedEntry);
        }
        long end = System.currentTimeMillis();
        logger.trace("updateEntry time: {}ms ({})", (end - start), table.getId());

        return result;
    }

    @SuppressWarnings("unchecked")
    private void mergeAssignmentValueToSaveOriginalValue(String key, Map<String, Object> entry, Map<String, Object> storedEntry) {
        List<Map<String, Object>> assignment = (List<Map<String, Object>>) entry.get(key);
        List<Map<String, Object>> storedAssignment = (List<Map<String, Object>>) storedEntry.get(key);
        if(CollectionUtils.isEmpty(assignment) || CollectionUtils.isEmpty(storedAssignment)) {
            return;
        }
        Map<String, Map<String, Object>> assignmentMap = groupAssignmentsByIds(assignment);
        for(Map<String, Object> storedRef: storedAssignment) {
            Map<String, Object> ref = assignmentMap.get(storedRef.get("id"));
            if(ref != null) {
                ref.put("original", (ObjectUtils.firstNonNull(storedRef.get("original"), storedRef.get("name"))));
            }
        }
    }
    
    /**
     * Maps reference id to reference; if an id appears twice the later reference wins.
     */
    private Map<String, Map<String, Object>> groupAssignmentsByIds(List<Map<String, Object>> assignments) {
        Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();
        for(Map<String, Object> ref: assignments) {
            map.put((String) ref.get("id"), ref);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private void mergePointerValueToSaveOriginalValue(String key, Map<String, Object> entry, Map<String, Object> storedEntry) {
        Map<String, Object> pointer = (Map<String, Object>) entry.get(key);
        Map<String, Object> storedPointer = (Map<String, Object>) storedEntry.get(key);
        if(pointer != null && storedPointer != null && ObjectUtils.equals((String)pointer.get("id"), (String)storedPointer.get("id"))) {
            pointer.put("original", ObjectUtils.firstNonNull(storedPointer.get("original"), storedPointer.get("value")));
        }
    }

    @Override
    public void updateEntryValidate(Table table, Map<String, Object> entry, boolean userAction, ChangeLog changeLog) throws StorageException, DetailedException {
        // entry and table check
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }
        if (StringUtils.isEmpty((String) entry.get("_id"))) {
            throw new IllegalArgumentException("entry._id is null or empty");
        }
        if (StringUtils.isEmpty((String) entry.get("$tableId"))) {
            throw new IllegalArgumentException("entry.tableId is null or empty");
        }
        // The entry's "$tableId" must name the table passed in.
        if (!table.getId().equals(entry.get("$tableId").toString())) {
            throw new IllegalArgumentException("incorrect table");
        }
        setFileFields(entry, table);
        defaultValueHelper.enrich(entry, table);
        
        loadDependencies(table, Collections.singletonList(entry));
        // Validate entry
        validateEntry(entry, table, userAction);

        // Validate entry values uniqueness
        String nonUniqueRecords = checkUniqueValues(entry, (String) entry.get("_id"), table, changeLog);
        if (!nonUniqueRecords.isEmpty()) {
            throw new DetailedException(nonUniqueRecords, nonUniqueRecords);
        }

        // Validate if entry is editable on complete entry
        validateIfEntryEditable(userAction, table, entry);
    }

    /**
     * Validates if entry content allow updating.
     */
    protected void validateIfEntryEditable(boolean userAction, Table table, Map<String, Object> entry) throws StorageException {
        // Only user actions with a non-empty editable expression are checked; a result other than
        // true or 1 blocks the update.
        if (userAction && StringUtils.isNotEmpty(table.getEditableExpression()) && !executeLogicalExpression(table.getEditableExpression(), table, entry)) {
            throw new StorageException(ErrorType.ENTRY_NOT_EDITABLE, new FormattedMessage("Entry can''t be updated because it is not editable according to expression. Table: {0}, entry: {1}", table.getId(), entry.get("_id")));
        }
    }

    /**
     * SneakyThrows lets the checked StorageException pass through this method although it declares
     * none.
     */
    @SneakyThrows
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean executeLogicalExpression(String expression, Table table, Map<String, Object> entry) {
        Object result;
        try {
            result = expressionEvaluator.resolve(expression, table, entry);
        } catch (StorageException e) {
            throw e;
        } catch (Exception e) {
            // Any non-StorageException from evaluation is wrapped as
            // EXPRESSION_VALIDATION_INVALID_ARGUMENT, keeping the original message in the details.
            throw new StorageException(e, ErrorType.EXPRESSION_VALIDATION_INVALID_ARGUMENT, new FormattedMessage("Expression can''t be evaluated. Table: {0}, expression: {1}, entry: {2}", table.getId(), expression, entry), Pair.of("tableId", table.getId()), Pair.of("expression", expression), Pair.of("details", e.getMessage()));
        }
        // Only Boolean.TRUE or Integer 1 count as true; for example the string "1", Long 1L or
        // Boolean.FALSE all give false.
        return Boolean.TRUE.equals(result) || result instanceof Integer && ((Integer) result) == 1;
    }

    @Override
    public void updateEntryValues(Map<String, Object> entry, UserContext userContext) throws StorageException, DetailedException, ProcessException {
        if (entry == null) {
            throw new IllegalArgumentException("entry is null");
        }

        if (entry.get("_id") == null || entry.get("_id").toString().isEmpty()) {
            throw new IllegalArgumentException("entry._id is null or empty");
        }

        if (entry.get("$tableId") == null || entry.get("$tableId").toString().isEmpty()) {
            throw new IllegalArgumentException("entry.tableId is null or empty");
        }

        String entryId = entry.get("_id").toString();
        String tableId = entry.get("$tableId").toString();

        // Fetch the table
        Table table = tableDao.getTable(tableId);
        if (table == null) {
            throw new ProcessException("table with id=" + tableId + " doesn't exist");
        }
        // Fetch the original entry
        Map<String, Object> storedEntry = getEntryDao().getDocument2(entryId);
        // Update the entry values
        for (Column column : table.getColumns()) {
            String columnName = column.getField();
            // A key present with a null value is kept as null, because only missing keys are
            // filled.
            if (!entry.containsKey(columnName) && storedEntry.containsKey(columnName)) {
                entry.put(columnName, storedEntry.get(columnName));
            }
        }
        this.updateEntry(table, entry, userContext);
    }

    /**
     * Fills the file values of the current entry that have ids with the
     * metadata of the stored entry or, if not stored there, of the file container.
     */
    protected void checkFilesWithIds(final Map<String, Object> currentEntry, final Map<String, Object> storedEntry, final Table table) throws StorageException {
        // get file values
        final Map<String, Map<String, Object>> storedFileValues = getAllFileValuesFromStoredEntry(storedEntry, table);
        // Files with an id that are found in the stored entry take their timestamp, uploader, file
        // name, creation time and duration from it; others take timestamp and file name from the
        // file container; files without an id are left alone.
        try {
            ColumnUtil.performOnEntry(currentEntry, DataField.FieldType.FILE, table, new ColumnUtil.Action() {
                @Override
                public Object perform(Object object, String property, Long order, String row) {
                    Map<String, Object> fileValue = (Map<String, Object>) object;

                    if (fileValue.get("id") != null) {
                        String fileId = (String) fileValue.get("id");
                        // Stored metadata overwrites whatever the client sent for these five keys.
                        if (storedFileValues.containsKey(fileId)) {
                            // file is already in the stored entry
                            Map<String, Object> storedFile = storedFileValues.get(fileId);
                            // update the values
                            fileValue.put("timestamp", storedFile.get("timestamp"));
                            fileValue.put("uploadedBy", storedFile.get("uploadedBy"));
                            fileValue.put("filename", storedFile.get("filename"));
                            fileValue.put("createdOn", storedFile.get("createdOn"));
                            fileValue.put("duration", storedFile.get("duration"));
                        } else {
                            // file is not in the stored entry
                            FileContainer file = fileService.getFileContainerById(fileId);
                            // An unknown file id leaves the value unchanged.
                            if (file != null) {
                                fileValue.put("timestamp", file.getTimestamp());
                                fileValue.put("filename", file.getFileName());
                                // FIXME: set the other fields
                            }
                        }
                    }
                    return object;
                }
            });
        } catch (StorageRuntimeException e) {
            // A StorageRuntimeException thrown inside the callback is rethrown as a checked
            // StorageException with the same type and details.
            throw new StorageException(e, e.getType(), e.getExceptionDetails(), e.getDetails());
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> getAllFileValuesFromStoredEntry(final Map<String, Object> entry, Table table) {
        // get file values
        final Map<String, Map<String, Object>> fileValues = new HashMap<String, Map<String, Object>>();
        ColumnUtil.performOnEntry(entry, DataField.FieldType.FILE, table, new ColumnUtil.Action() {
            @Override
            public Object perform(Object object, String property, Long order, String row) {
                Map<String, Object> fileValue = (Map<String, Object>) object;

                if (fileValue.get("id") != null) {
                    fileValues.put((String) fileValue.get("id"), fileValue);
                }
                return object;
            }
        });
        return fileValues;
    }

    @SuppressWarnings("unchecked")
    private void setFileFields(Map<String, Object> entry, Table table) {
        ColumnUtil.performOnEntry(entry, DataField.FieldType.FILE, table, new ColumnUtil.Action() {
            @Override
            public Object perform(Object object, String property, Long order, String row) {
                Map<String, Object> fileValue = (Map<String, Object>) object;

                if (fileValue.get("id") == null) {
                    fileValue.put("timestamp", System.currentTimeMillis());
                }
                return object;
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    public void loadDependencies(Table table, List<Map<String, Object>> entries) {
        List<Dependency> dependencies = new ArrayList<Dependency>();
        Map<String, Set<String>> dependenciesMap = new HashMap<String, Set<String>>();
        for(Map<String, Object> entry: entries) {
            // This list is filled later by id matching; buildDependencies writes only to
            // dependenciesMap.
            List<Map<String, Object>> d = new ArrayList<Map<String, Object>>();
            buildDependencies(table, entry, dependenciesMap);
            dependencies.add(new Dependency(entry, d));
        }
        Collection<Map<String, Object>> fetched = getEntryDao().fetchDocuments(dependenciesMap.keySet());
        for(Map<String, Object> fetch: fetched) {
            // Entries that share an "_id", such as several new entries with the "new key"
            // placeholder, each receive every document fetched for any of them; prepareEntry looks
            // targets up by id, so the extra ones are ignored.
            Set<String> ds = dependenciesMap.get(fetch.get("_id").toString());
            for(String id: ds) {
                for(Dependency dependency: dependencies) {
                    if(dependency.entryId.equals(id)) {
                        dependency.dependencies.add(fetch);
                    }
                }
            }
            
        }
        for(Dependency dependency: dependencies) {
            prepareEntry(dependency, table);
        }
        getEntryDao().fillReferences(table, entries);
    }

    @SuppressWarnings("unchecked")
    private void buildDependencies(Table table, Map<String, Object> entry, Map<String, Set<String>> dependenciesMap) {
        // Records every pointer id and assignment id of the entry, except where the column is
        // fixValue and already has a value or name.
        String entryId = (String) entry.get("_id");
        for(Column c: table.getColumns()) {
            Object dependencyObject = entry.get(c.getField());
            if (dependencyObject == null) {
                continue;
            }
            if("pointer".equals(c.getDataTypeDefinitionId())) {
                Map<String, Object> pointer = (Map<String, Object>)dependencyObject;
                String dependencyId = (String)pointer.get("id");
                Object value = pointer.get("value");
                // A fixValue pointer that already has a value keeps it, so its target is not
                // fetched.
                if(Boolean.TRUE.equals(MapUtils.emptyIfNull(c.getSettings()).get("fixValue")) && value != null) {
                    //we do not need to load extra entries
                    continue;
                }
                if(!dependenciesMap.containsKey(dependencyId)) {
                    dependenciesMap.put(dependencyId, new HashSet<String>());
                }
                dependenciesMap.get(dependencyId).add(entryId);
            } else if("assignment".equals(c.getDataTypeDefinitionId())) {
                for(Map<String, Object> ref: (List<Map>)dependencyObject) {
                    String dependencyId = ref.get("id").toString();
                    Object name = ref.get("name");
                    // A fixValue assignment reference that already has a name keeps it, so its
                    // target is not fetched.
                    if(Boolean.TRUE.equals(MapUtils.emptyIfNull(c.getSettings()).get("fixValue")) && name != null) {
                        //we do not need to load extra entries
                        continue;
                    }
                    if(!dependenciesMap.containsKey(dependencyId)) {
                        dependenciesMap.put(dependencyId, new HashSet<String>());
                    }
                    dependenciesMap.get(dependencyId).add(entryId);    
                }
            }
        }
    }
    @SuppressWarnings("unchecked")
    private void prepareEntry(Dependency dependencies, Table table) {
        
        // With no fetched targets, or when the entry belongs to another table, nothing changes.
        if(dependencies.dependencies.isEmpty()) {
            return;
        }
        
        Map<String, Object> entry = dependencies.entry;
        Object tableId = entry.get("$tableId");
        if(!table.getId().equals(tableId)) {
            return;
        }
        
        Map<String, Map<String, Object>> entries = new HashMap<String, Map<String, Object>>();
        
        for(Map<String, Object> ref: dependencies.dependencies) {
            entries.put((String)ref.get("_id"), ref);
        }

        for(Column c: table.getColumns()) {
            Object dependencyObject = entry.get(c.getField());
            if (dependencyObject == null) {
                continue;
            }
            if("pointer".equals(c.getDataTypeDefinitionId())) {
                Map<String, Object> pointer = (Map<String, Object>)dependencyObject;
                String dependencyId = (String)pointer.get("id");
                Object value = pointer.get("value");
                
                // Only entries that already have a "_rev" (stored ones) keep their current value
                // as the original before it is refreshed.
                if(pointer.get("original") == null && entry.get("_rev") != null) {
                    pointer.put("original", value);
                }
                
                // fixValue pointers keep their existing value and are not refreshed.
                if(Boolean.TRUE.equals(MapUtils.emptyIfNull(c.getSettings()).get("fixValue")) && value != null) {
                    //we already have this value and we need to fix it
                    continue;
                }
                Map<String, Object> map = entries.get(dependencyId);
                if(map == null) {
                    continue;
                }
                // The value is read from the target field named by settings.reference.item.
                String col = getPointerTargetColumnField(c.getSettings());
                if("_id".equals(col)) {
                    pointer.put("value", map.get("_id"));  
                } else {
                    pointer.put("value", map.get(col));  
                }
                
                // New entries get "original" equal to the freshly loaded value.
                if(pointer.get("original") == null) {
                    pointer.put("original", pointer.get("value"));
                }
                
            } else if("assignment".equals(c.getDataTypeDefinitionId())) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) dependencyObject;
                // The name field of the target table comes from the column's nameColumnField
                // setting.
                String nameCol = (String)c.getSettings().get("nameColumnField");
                for(Map<String, Object> ref: list) {
                    String dependencyId = ref.get("id").toString();
                    Object name = ref.get("name");

                    if(ref.get("original") == null && entry.get("_rev") != null) {
                        ref.put("original", name);
                    }
                    
                    if(Boolean.TRUE.equals(MapUtils.emptyIfNull(c.getSettings()).get("fixValue")) && name != null) {
                        //we already have this value and we need to fix it
                        continue;
                    }
                    Map<String, Object> map = entries.get(dependencyId);
                    // A reference whose target was not fetched keeps its current name.
                    if(map != null) {
                        ref.put("name", map.get(nameCol));
                    }
                    
                    if(ref.get("original") == null) {
                        ref.put("original", ref.get("name"));
                    }
                }
            }
        }
    }

    /**
     * Reads reference.item from the pointer column's settings; the column must have a "reference"
     * map.
     */
    private String getPointerTargetColumnField(Map<String, Object> c) {
        return (String) ((Map) c.get("reference")).get("item");
    }

    @Override
    public Set<String> getReferredToIds(String entryId) {
        return getEntryDao().getAttachmentIds(entryId);
    }

    /**
     * Public accessor used by the internal calls above, so an override replaces the repository for
     * them.
     */
    public DocumentRepository getEntryDao() {
        return entryDao;
    }

    /**
     * Custom method for additional processing for "uiChangedField" field.
     * Not used in default implementation
     */
    protected void evaluateUiChangedFields(Table table, Map<String, Object> storedEntry, Map<String, Object> entry) {

    }

    /**
     * One pending change to a related entry: add or remove this entry's id in the named assignment
     * field of the given table.
     */
    private static class AssignmentAction {
        private boolean add;
        private Table table;
        private String columnField;
        
        private AssignmentAction(boolean add, Table table, String columnField) {
            this.add = add;
            this.table = table;
            this.columnField = columnField;
        }
    }
}
