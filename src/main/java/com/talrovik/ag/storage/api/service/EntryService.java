package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.UserContext;
import com.talrovik.ag.storage.api.error.DetailedException;
import com.talrovik.ag.storage.api.error.ProcessException;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.changelog.ChangeLog;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for managing entries
 */
public interface EntryService
{
    /**
     * Loads several entries at once, each as a map of column names to values.
     */
    List<Map<String, Object>> getEntriesByIds(Collection<String> ids);


    /**
     * Same as the single-argument variant, but resolves the entries against the given table.
     */
    List<Map<String, Object>> getEntriesByIds(Collection<String> ids, Table table);


    /**
     * Returns {@link Map} of column names to object with values of entry with
     * id provided by application.
     * 
     * @param id
     *            id of entry object.
     * @return entry {@link Map} or <code>null</code> if document was not found.
     * @throws IllegalArgumentException
     *             if id is null or empty.
     */
    Map<String, Object> getEntryById(String id);


    
    /**
     * Returns {@link Map} of column names to object with values of entry with
     * id provided by application.
     * 
     * @param id
     *            id of entry object.
     * @return entry {@link Map} or <code>null</code> if document was not found.
     * @throws IllegalArgumentException
     *             if id is null or empty.
     */
    Map<String, Object> getEntryById(String id, Table table);

    /**
     * Returns {@link Set} of ids of entries that refer to entry with id
     * provided.
     * 
     * @param entryId
     *            id of referred entry.
     * @return {@link Set} of ids of entries that refer to entry with id.
     * @throws IllegalArgumentException
     *             if id is null or empty.
     */
    Set<String> getReferredToIds(String entryId);

    /**
     * Adds entry object with currently logged user.
     * 
     * @param tableId
     *            name of table to which entry will be added.
     * @param values
     *            value of entry (column name to value).
     * @param user
     *            current logged in user.
     * @throws StorageException
     *             thrown if table, that stores current object, was not found,
     *             user has insufficient permissions for entry manipulation.
     * @throws DetailedException
     *             thrown when validation of Entry object fails.
     */
    public void addEntry(String tableId, Map<String, Object> values, AgUser user, UserContext userContext) throws StorageException, DetailedException, ProcessException;


    /**
     * Adds an entry to an already resolved table instead of looking the table up by id.
     */
    void addEntry(Table table, Map<String, Object> values, AgUser user, UserContext userContext) throws StorageException, DetailedException;


    /**
     * The validate flag chooses whether the values are checked before the entry is stored.
     */
    void addEntry(Table table, Map<String, Object> values, AgUser user, boolean validate, UserContext userContext) throws StorageException, DetailedException;


    /**
     * Adds and validates an entry; notify controls whether a change is announced, and the change
     * log records the change.
     */
    void addEntryValidate(Table table, Map<String, Object> values, AgUser user, boolean notify, ChangeLog changeLog) throws StorageException,
            DetailedException;


    /**
     * Method is deprecated.
     * 
     * @param values
     *            Object with id as json entry and fields that should be updated
     *            in entry as other properties.
     * @param loggedUser
     *            current logged user.
     * @throws StorageException
     *             thrown if table, that stores current object, was not found,
     *             user has insufficient permissions for entry manipulation, id
     *             was not provided in values,
     *             modify request was not found or entry with provided id
     *             was not found.
     * @throws DetailedException
     *             thrown when validation of Entry object fails.
     */
    @Deprecated
    public void updateEntryValues(Map<String, Object> values, UserContext loggedUser) throws StorageException, DetailedException, ProcessException;


    /**
     * Updates an entry from a map that carries its id together with the changed values; the result
     * reports whether the update happened.
     */
    public boolean updateEntry(Map<String, Object> entry, UserContext loggedUser) throws StorageException, DetailedException, ProcessException;

    
    
    boolean updateEntry(Table table, Map<String, Object> entryMap, final UserContext userContext) throws StorageException, DetailedException;

    
    boolean updateEntry(Table table, Map<String, Object> entryMap, boolean validate, final UserContext userContext) throws StorageException, DetailedException;
    
    
    /**
     * The notify flag controls whether the change is announced to listeners.
     */
    boolean updateEntry(Table table, Map<String, Object> entryMap, boolean validate, boolean notify, final UserContext userContext)
            throws StorageException, DetailedException;
    
    
    /**
     * columnNames limits which columns of the entry map take part in the update.
     */
    boolean updateEntry(final Table table, Map<String, Object> entryMap, boolean validate, boolean notify, Set<String> columnNames,  final UserContext userContext)
            throws StorageException, DetailedException;
    
    
    /**
     * The force flag is passed through in addition to the column subset and the validate and
     * notify flags.
     */
    boolean updateEntry(final Table table, Map<String, Object> entryMap, boolean validate, boolean notify, boolean force, Set<String> columnNames,  final UserContext userContext)
            throws StorageException, DetailedException;

    
    /**
     * Updates an entry and records the change in the given change log.
     */
    void updateEntryValidate(Table table, Map<String, Object> entryMap, boolean validate, ChangeLog changeLog) throws StorageException, DetailedException;


    /**
     * Bulk variant of adding entries; all entries go into the same table.
     */
    void addEntries(final Table table, List<Map<String, Object>> entries, AgUser userId, boolean validate, boolean notify, ChangeLog changeLog,
            UserContext userContext) throws StorageException, DetailedException;


    void addEntriesValidate(final Table table, List<Map<String, Object>> entries, AgUser userId, boolean validate, ChangeLog changeLog) throws StorageException,
            DetailedException;


	/**
	 * Fills in dependent data for the given entries of the table.
	 */
	void loadDependencies(Table table, List<Map<String, Object>> entries);

    
}
