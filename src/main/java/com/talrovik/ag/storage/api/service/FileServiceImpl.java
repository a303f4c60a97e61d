/*
 * Stores, reads and relinks files that belong to entries. getFileById opens a stored stream and
 * picks a display name: the file container record first, then the stream's own name, and, if an
 * entry id is given, the matching item in that entry's file-typed columns. saveFiles walks the
 * FILE fields of an entry's values and hands each new item to saveAttachment. It writes the
 * returned id and size back into the item and drops the raw content. saveAttachment picks how to
 * store the file from the column's data type and adds a resized thumbnail for pictures and
 * signatures. addEntryIdToFilesSecurityFields sets the entry id on the owners of the given files
 * and of their thumbnails.
 */
package com.talrovik.ag.storage.api.service;

import com.talrovik.ag.storage.api.util.ColumnUtil;
import com.talrovik.ag.storage.api.definition.DataField;
import com.talrovik.ag.storage.api.error.message.FormattedMessage;
import com.talrovik.ag.storage.api.error.LimitExceededException;
import com.talrovik.ag.storage.api.error.StorageException;
import com.talrovik.ag.storage.api.error.StorageRuntimeException;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.attachment.Attachment2;
import com.talrovik.ag.storage.couch.stream.AttachmentSource;
import com.talrovik.ag.storage.couch.stream.ByteArrayAttachmentSource;
import com.talrovik.ag.storage.couch.error.QueryException;
import com.talrovik.ag.storage.couch.repository.DocumentRepository;
import com.talrovik.ag.storage.couch.repository.FileContainerRepository;
import com.talrovik.ag.storage.couch.repository.TableRepository;
import com.talrovik.ag.storage.couch.util.MimeTypes;
import com.talrovik.ag.storage.couch.util.PathUtils;
import com.talrovik.ag.storage.couch.util.StringUtils2;
import com.talrovik.ag.storage.couch.util.Transcoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation for file service interface.
 */
public class FileServiceImpl implements FileService
{
    /**
     * Repository for file containers and their streams, used by every public method here.
     */
    private final FileContainerRepository fileDao;

    /**
     * Used only to find the table of an entry when getFileById falls back to searching entry
     * columns for a name.
     */
    private final TableRepository tableDao;
    
    /**
     * Used only to load the entry document whose columns may hold the file's name.
     */
    private final DocumentRepository entryDao;

    /**
     * Produces the thumbnail stream for picture and signature columns.
     */
    private final Transcoder imageResizer;
    

    public FileServiceImpl(final FileContainerRepository fileDao, final TableRepository tableDao, DocumentRepository entryDao,
            Transcoder imageResizer)
    {
        this.fileDao = fileDao;
        this.tableDao = tableDao;
        this.entryDao = entryDao;
        this.imageResizer = imageResizer;
    }

    
    @Override
    public NamedInputStream getFileById(String entryId, String id)
    {
        // An empty id is rejected like null, before any repository call.
        if (id == null || id.isEmpty())
            throw new IllegalArgumentException("fileId is null or empty");

        
        
        final NamedInputStream stream;
        stream = fileDao.getFileStream(id);
        String fileName = null;
        // A missing stream ends the call with null, so no name lookup is done for a file that
        // cannot be read.
        if (stream == null)
            return null;
        
        // A single-id query, so at most the first returned container supplies the name.
        final List<FileContainer> files = fileDao.getFiles(Collections.singletonList(id));
        if (!files.isEmpty())
            fileName = files.get(0).getFileName();
        
        // The entry search below runs only when the container gave no name. Any name it finds
        // replaces the stream's own name set on the next line.
        if (StringUtils.isEmpty(fileName))
        {
            fileName = stream.getName();
            // Without an entry id the stream's name is the final result.
            if (StringUtils.isNotEmpty(entryId))
            {
                Map<String, Object> entry = entryDao.getDocument2(entryId);
                if (entry != null)
                {
                    // The entry's "$tableId" field names the table whose column definitions tell
                    // which fields hold files.
                    String tableId = (String) entry.get("$tableId");
                    Table table = tableDao.getTable(tableId);
                    
                    // Labelled so that a match found inside the nested item loops ends the whole
                    // column search at once.
                    columns:
                    for (Column column : table.getColumns())
                    {
                        // These five data types keep a list of maps per field, each map with an
                        // "id" and a "filename"; a null field is skipped.
                        if ("pictures".equals(column.getDataTypeDefinitionId()) ||
                            "audio".equals(column.getDataTypeDefinitionId()) ||
                            "video".equals(column.getDataTypeDefinitionId()) ||
                            "documents".equals(column.getDataTypeDefinitionId()) ||
                            "signature".equals(column.getDataTypeDefinitionId()))
                        {
                            List<Map<String, Object>> fileColumn = (List<Map<String, Object>>) entry.get(column.getField());
                            if (fileColumn != null)
                            {
                                for (Map item : fileColumn)
                                {
                                    if (id.equals(item.get("id")))
                                    {
                                        fileName = (String) item.get("filename");
                                        break columns;
                                    }
                                }
                            }
                        }
                        else if ("assignment".equals(column.getDataTypeDefinitionId()))
                        {
                            List<Map<String, Object>> fileColumn = (List<Map<String, Object>>) entry.get(column.getField());
                            if (fileColumn != null)
                            {
                                for (Map assignment : fileColumn)
                                {
                                    Object name = assignment.get("name");
                                    if (name instanceof List)
                                    {
                                        List files_ = (List) name;
                                        for (Object el : files_)
                                        {
                                            if (el instanceof Map)
                                            {
                                                Map file = (Map) el;
                                                if (id.equals(file.get("id")))
                                                {
                                                    fileName = (String) file.get("filename");
                                                    break columns;
                                                }
                                            }
                                        }
                                    }
                                }    
                            }
                        }
                    }
                }
            }
        }
        // Builds a new wrapper around the same stream, keeping its id, content type and length, so
        // only the name can differ from what the repository returned.
        return new NamedInputStream(fileName, stream.getId(), stream, stream.getContentType(), stream.getContentLength());
    }

    
    
    @Override
    public FileContainer getFileContainerById(String id)
    {
        return fileDao.getFile(id);
    }
    

    @Override
    public List<FileContainer> saveFiles(final String entryId, final Map<String, Object> entryValues, final Table table) throws StorageException
    {
        // Collects one container per newly stored file, in the order the column walk visits them.
        final List<FileContainer> result = new ArrayList<FileContainer>();
        try
        {
            ColumnUtil.performOnEntry(entryValues,  DataField.FieldType.FILE, table, new ColumnUtil.Action()
            {
                @Override
                public Object perform(Object value, final String key, Long order, String subKey)
                {
                    // Each FILE value reached by the walk is expected to be a map describing one
                    // file.
                    Map<String, Object> map = (Map<String, Object>) value;
                    // An item that already has an id counts as stored and passes through
                    // unchanged, so running saveFiles again on the same values stores nothing
                    // twice.
                    if (map.get("id") == null)
                    {
                        if (map.get("file") instanceof AttachmentSource)
                        {
                            String fileName = (String) map.get("filename");
                            // The storage id is the Base32 form of the file name. Any encoding
                            // longer than 200 characters is replaced by a random id.
                            String id = StringUtils2.encodeBase32(fileName);
                            id = id.length() > 200 ? StringUtils2.randomId() : id; 
                            AttachmentSource source = (AttachmentSource) map.get("file");
                            // The column is resolved from the field key the walk supplies, and it
                            // decides how saveAttachment stores the content.
                            FileContainer file = saveAttachment(source, fileName, id, table, table.getColumnByFieldName(key), entryId, entryValues);
                            result.add(file);
                            
                            // The item keeps only id and size in place of the attachment source,
                            // so the values map holds plain data after the walk.
                            map.put("id", file.getId());
                            map.put("size", file.getAttachmentsSize());
                            map.remove("file");    
                        }
                        else
                        {
                            // A new item without an AttachmentSource under "file" is an invalid
                            // column value. The error names the column key.
                            throw new StorageRuntimeException(StorageException.ErrorType.ENTRY_COLUMN_VALUE_INVALID, new FormattedMessage(
                            		  "Attachment does not have content. Entry: {0}", entryValues), "column", key);
                        }
                    }
                    return value;
                }
            });
        }
        catch (StorageRuntimeException e)
        {
            // The unchecked error raised inside the action is turned back into a StorageException
            // with the same type and details, which is what this method declares.
            throw new StorageException(e, e.getType(), e.getExceptionDetails(), e.getDetails());
        }

        return result;
    }


    @Override
    public FileContainer saveAttachment(AttachmentSource attachment, String fileName, String id, final Table table, 
    		final Column column, final String entryId, final Map<String, Object> entryValues)
    {
        FileContainer file;

        // The content type comes from the file name, not from the bytes, and is shared by the
        // original and the thumbnail.
        final String contentType = MimeTypes.mimeTypeOf(fileName);
        
        String attachId = id;
        
        // Only these two types get a thumbnail. The whole content is read into memory first, so
        // the thumbnail source can be built from a byte array.
        if ("pictures".equals(column.getDataTypeDefinitionId()) || "signature".equals(column.getDataTypeDefinitionId()))
        {
            // generate preview (thumbnail) version
            InputStream stream = null;
            byte[] bytes;
            try
            {
                stream = attachment.getInputStream();                
                bytes = IOUtils.toByteArray(stream);
            }
            catch (IOException e)
            {
                // A read failure is rethrown unchecked, because this method declares no checked
                // exceptions.
                throw new RuntimeException(e);
            }
            finally
            {
                // Runs on success and on failure, so the source stream is always closed before
                // storing begins.
                IOUtils.closeQuietly(stream);
            }
            // Every thumbnail gets the same fixed prefix plus the original file's extension.
            String thumbnailId = "$thumbnail."+MimeTypes.extensionOf(fileName);
            // The thumbnail source overrides getInputStream, so the resize runs each time its
            // stream is requested, reading the buffered bytes. It is called with the subtype part
            // of the content type and the arguments 80 and 50.
            Attachment2 thumbnailAttachment = new Attachment2(new ByteArrayAttachmentSource(bytes)
            {
                @Override
                public InputStream getInputStream()
                {
                    try
                    {
                        return imageResizer.transcode(new ByteArrayInputStream(bytes), 
                                PathUtils.stripFirstSegment(contentType), 80, 50);
                    }
                    catch (QueryException e)
                    {
                        // A resize failure becomes a StorageRuntimeException that names the column
                        // field, so it is reported as an invalid column value.
                        throw new StorageRuntimeException(e, StorageException.ErrorType.ENTRY_COLUMN_VALUE_INVALID, 
                                new FormattedMessage("Image can''t be resized. File: {0}", fileName), "column", column.getField());
                    }
                }
            }, thumbnailId, contentType);
            
            // store original version
            final Attachment2 largeAttachment = new Attachment2(attachment, attachId, contentType);
            // Replication is on only when the column setting is the Boolean TRUE. A missing value
            // or the string "true" leaves it off.
            file = fileDao.createFileWithThumbnail(largeAttachment, thumbnailAttachment, fileName, table, column, entryId, Boolean.TRUE.equals(column.getSettings().get("replicate")));
        }
        else if ("audio".equals(column.getDataTypeDefinitionId()))
        {
        	final Attachment2 originalAttachment = new Attachment2(attachment, attachId, contentType);
            // Audio and video are stored the same way, with the ignore flag always false.
            file = fileDao.createFile(originalAttachment, fileName, table, column, entryId, false,  Boolean.TRUE.equals(column.getSettings().get("replicate")));
        }
        else if ("video".equals(column.getDataTypeDefinitionId()))
        {
        	final Attachment2 originalAttachment = new Attachment2(attachment, attachId, contentType);
            file = fileDao.createFile(originalAttachment, fileName, table, column, entryId, false,  Boolean.TRUE.equals(column.getSettings().get("replicate")));
        }
        else if ("documents".equals(column.getDataTypeDefinitionId()))
        {
        	final Attachment2 largeAttachment = new Attachment2(attachment, attachId, contentType);
            // Only documents pass a table-based ignore flag, which is true for the data-import
            // system table.
            file = fileDao.createFile(largeAttachment, fileName, table, column, entryId, isIgnoreTableAttachments(table),  Boolean.TRUE.equals(column.getSettings().get("replicate")));
        }
        else
        {
            // Any other column data type refuses attachments, with both limit values passed as
            // zero.
            throw new LimitExceededException(entryValues, column, LimitExceededException.LimitType.ATTACHMENT_DISABLED, 0L, 0L);
        }
        return file;
    }

    
    private boolean isIgnoreTableAttachments(Table table)
	{
    	// All three conditions must hold. getName is called only after the table is known to be
    	// the system table of the "system" app.
    	return table.isSystem() && "system".equals(table.getAppId()) && table.getName().equals("System: Data Imports");
	}


	@Override
	public void addEntryIdToFilesSecurityFields(List<FileContainer> files, String entryId)
	{
		// An empty list returns before the repository is touched.
		if (files.isEmpty())
			return;
		
		// Thumbnails are separate containers that the caller's list only references by id, so
		// their ids are gathered to load them.
		List<String> thumbs = new ArrayList<String>();
		for (FileContainer file : files)
		{
			if (file.getThumbnailId() != null)
				thumbs.add(file.getThumbnailId());
		}
		// A copy, so adding thumbnails does not change the caller's list.
		Collection<FileContainer> updates = new ArrayList<FileContainer>(files);
		if (!thumbs.isEmpty())
		{
			updates.addAll(fileDao.getFiles(thumbs));
		}
		for (FileContainer file : updates)
		{
			// Containers with no owner are left as they are, but they are still passed on below.
			if (file.getFileOwner() != null)
			{
				file.getFileOwner().setRowId(entryId);
			}
		}		
		fileDao.deleteFiles(updates);		
	}
}
