/*
 * Stores an attachment for a document at a given revision, returning a revision string, and reads
 * a document's attachment back as a named stream.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.couch.attachment.Attachment2;

import java.io.IOException;

/**
 * Interface which presents attachment store.
 *
 */
public interface AttachmentStore {

    NamedInputStream getAttachment(AgCouchDbDocument document, String attachmentId);

    String storeAttachment(String docId, String revision, Attachment2 attachment2) throws IOException;
}
