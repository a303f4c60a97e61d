/*
 * Creates FileContainer documents for uploaded files, optionally paired with a thumbnail
 * container, and reads a container's main file back as a stream. Each create fills in the owner,
 * company, column type and timestamp. saveContainerAttachment then lets the subclass prepare the
 * container before the attachment store writes the data against its id and revision. Reads pick
 * the shortest attachment key that is not a thumbnail and pass it to the attachment store.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.api.entity.FileOwner;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.attachment.Attachment2;
import com.talrovik.ag.storage.couch.util.ItemFilter;
import com.talrovik.ag.storage.couch.util.StringUtils2;

import java.io.IOException;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of the file container repository.
 *
 */
public abstract class AbstractFileContainerRepository implements FileContainerRepository {

    // --------------------------------------------------------------------
    // PROTECTED VARIABLES
    // --------------------------------------------------------------------

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    // --------------------------------------------------------------------
    // PRIVATE VARIABLES
    // --------------------------------------------------------------------

    private final AttachmentStore attachmentStore;

    /**
     * Accepts only attachment ids that are not thumbnails, so the main file of a container can be
     * picked.
     */
    private final ItemFilter<String> thumbnailFilter = new ItemFilter<String>() {
        @Override
        public boolean matches(String attachmentId) {
            return !isThumbnailAttachment(attachmentId);
        }
    };


    // --------------------------------------------------------------------
    // PUBLIC METHODS
    // --------------------------------------------------------------------

    public AbstractFileContainerRepository(AttachmentStore attachmentStore) {
        this.attachmentStore = attachmentStore;
    }

    @Override
    public FileContainer createFile(Attachment2 srcAttachment, String fileName, Table table, Column column, String rowId, boolean ignoreSize, boolean replicate) {
        FileContainer fileContainer = new FileContainer();
        fileContainer.setFileName(fileName);
        fileContainer.setCompany(table.getCompany());
        fileContainer.setColumnType(column.getDataTypeDefinitionId());
        fileContainer.setFileOwner(new FileOwner(column.getField(), rowId, table.getId(), table.getAppId()));
        fileContainer.setIgnoreSize(ignoreSize);
        fileContainer.setReplicateFile(replicate);
        fileContainer.setTimestamp(System.currentTimeMillis());
        // The result is re-read through getFile, so it reflects the stored document rather than
        // this local object.
        saveContainerAttachment(fileContainer, srcAttachment);

        return getFile(fileContainer.getId());
    }

    @Override
    public FileContainer createFileWithThumbnail(Attachment2 thumbnailAttachment, Attachment2 srcAttachment,
                                                 String fileName, Table table, Column column, String rowId, boolean replicate) {
        String company = table.getCompany();
        String columnType = column.getDataTypeDefinitionId();
        String columnName = column.getField();

        FileContainer fileContainer = new FileContainer();
        fileContainer.setFileName(fileName);
        fileContainer.setCompany(company);
        fileContainer.setColumnType(columnType);
        fileContainer.setFileOwner(new FileOwner(columnName, rowId, table.getId(), table.getAppId()));
        fileContainer.setIgnoreSize(true);
        fileContainer.setReplicateFile(replicate);
        fileContainer.setTimestamp(System.currentTimeMillis());
        // The source container is saved first because the thumbnail container records its id as
        // thumbnailId; ignoreSize is always true here.
        saveContainerAttachment(fileContainer, srcAttachment);

        FileContainer thumbnailFileContainer = new FileContainer();
        thumbnailFileContainer.setFileName(fileName);
        thumbnailFileContainer.setThumbnailId(fileContainer.getId());
        thumbnailFileContainer.setCompany(company);
        thumbnailFileContainer.setColumnType(columnType);
        thumbnailFileContainer.setFileOwner(new FileOwner(columnName, rowId, table.getId(), table.getAppId()));
        thumbnailFileContainer.setReplicateFile(replicate);
        thumbnailFileContainer.setTimestamp(System.currentTimeMillis());
        saveContainerAttachment(thumbnailFileContainer, thumbnailAttachment);

        // The container returned is the thumbnail one, not the source file container.
        return getFile(thumbnailFileContainer.getId());
    }

    @Override
    public NamedInputStream getFileStream(String fileId) {
        final long millis = System.currentTimeMillis();

        FileContainer fileContainer = getFile(fileId);
        // Returns null both for an unknown id and for a container without attachments.
        if (!hasAttachments(fileContainer)) {
            return null;
        }
        NamedInputStream stream = getContainerStream(fileContainer);

        long fileStreamReceivedTimestamp = System.currentTimeMillis();

        // The elapsed time covers the container lookup and opening the stream, not reading its
        // data.
        logger.trace("getFile time: {}ms", fileStreamReceivedTimestamp - millis);

        return stream;

    }

    public NamedInputStream getContainerStream(FileContainer fileContainer) {
        // Chunk keys extend their base name with ".N", so the base name is shorter than its
        // chunks, and the attachment store merges the chunks starting from it. Thumbnail keys are
        // excluded by thumbnailFilter.
        String attachmentId = StringUtils2.shortestMatching(fileContainer.getAttachments().keySet(), thumbnailFilter);

        if (attachmentId == null) {
            logger.warn("there is no attachmentId matching criteria(thumbnail={}, attachmentIds: {})", false, fileContainer.getAttachments().keySet());
            return null;
        } else {
           return attachmentStore.getAttachment(fileContainer, attachmentId);
        }
    }

    protected boolean isThumbnailAttachment(String attachId) {
        // Prefix match, so "$thumbnail.jpg" and "blob_/$thumbnail/a" count as thumbnails while
        // "photo.jpg" does not. A null id throws NullPointerException.
        return attachId.startsWith("blob_/$thumbnail")
            || attachId.startsWith("$thumbnail");
    }

    protected boolean hasAttachments(FileContainer fileContainer) {
        return fileContainer != null && MapUtils.isNotEmpty(fileContainer.getAttachments());
    }

    protected void saveContainerAttachment(FileContainer fileContainer, Attachment2 attachment) {
        // prepareContainer must leave the container with an id, since the data is stored under
        // fileContainer.getId(). An AbstractAttachmentStore rejects an empty id with
        // IllegalArgumentException.
        prepareContainer(fileContainer);

        try {
            if (false) {
                // the attachment store may propagate an IOException unchecked
                throw (IOException) null;
            }
            // The revision returned here is not written back to the container, so callers re-read
            // it, as createFile does through getFile.
            attachmentStore.storeAttachment(fileContainer.getId(), fileContainer.getRevision(), attachment);
        } catch (IOException e) {
            // The checked IOException is wrapped so the create methods need not declare it.
            throw new RuntimeException(e);
        }
    }

    protected abstract void prepareContainer(FileContainer fileContainer);

}
