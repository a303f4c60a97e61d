package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.couch.stream.AttachmentSource;

import java.util.List;
import java.util.Map;

/**
 * Service which will manage files which are associated with entries.
 * <p>
 * Main purpose is to create reference structure, so when getting image is
 * requested, only id is needed and we can search entry which is associated with
 * requested file.
 */
public interface FileService
{
    /**
     * This method will map entry id with provided image stream. Also file will
     * be stored and if file is picture also its thumbnail
     * image will be stored and minimal file information will be added to
     * {@link Map} provided as parameter to be uploaded directly to database.
     * <p>
     * Doing this method file ids will be generated and stored in file values,
     * also attached files will be stored in database.
     * 
     * @param entryId
     *            id of entry that files are associated with.
     * @param values
     *            map of entry values, where picture data will be added if file
     *            situated in column which is associated with column pictures,
     *            files are others
     * @param table
     *            table which entry is contained in
     * @return {@link List} of {@link FileContainer} which contains file data.
     * @throws StorageException
     *             if there were some kind of problems while storing file.
     */
    List<FileContainer> saveFiles(String entryId, Map<String, Object> values,Table table) throws StorageException;


    /**
     * Returns the stream for a file; the entry id is used only to look up a display name when the
     * file has none.
     */
    NamedInputStream getFileById(String entryId, String id);


    /**
     * Returns the stored metadata of a file, not its content.
     */
    FileContainer getFileContainerById(String id);


	/**
	 * Sets the given entry id as row owner on the files and on their thumbnails.
	 */
	void addEntryIdToFilesSecurityFields(List<FileContainer> files, String entryId);


	/**
	 * Stores one attachment under the given storage id; the column's data type decides how it is
	 * stored.
	 */
	FileContainer saveAttachment(AttachmentSource attachment, String fileName, String storageId, Table table, Column column, final String entryId,
			Map<String, Object> initialValues);

    
    
}
