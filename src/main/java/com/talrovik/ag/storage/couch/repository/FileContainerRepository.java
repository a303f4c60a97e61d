/*
 * Creates file containers for one table cell, identified by table, column and row id, with or
 * without a thumbnail, and reads, lists and deletes them. getFileStream returns a container's
 * content as a named stream.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.attachment.Attachment2;

import java.util.Collection;
import java.util.List;

/**
 * Interface which presents file container repository layer.
 *
 */
public interface FileContainerRepository {

    /**
     * Takes the thumbnail data first and the source file second.
     */
    FileContainer createFileWithThumbnail(Attachment2 thumbnailAttachment, Attachment2 srcAttachment, String fileName, Table table, Column column, String rowId, boolean replicate);

    FileContainer createFile(Attachment2 srcAttachment, String fileName, Table table, Column column, String rowId, boolean ignoreSize, boolean replicate);

    NamedInputStream getFileStream(String id);

    List<FileContainer> getFiles(Collection<String> ids);

    FileContainer getFile(String id);

    void deleteFiles(Collection<FileContainer> files);
}
