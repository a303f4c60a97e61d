/*
 * Reads and writes Couchbase Lite attachments for the abstract attachment store. Saving always
 * goes to the one database named at construction, adding the attachment in a new revision on top
 * of the document's current one. Loading first searches the current app's databases for the
 * document, so an attachment can be read from whichever of them holds it. It then streams the
 * named attachment together with its content type and length.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.talrovik.ag.storage.api.entity.AgCouchDbDocument;
import com.talrovik.ag.storage.api.entity.NamedInputStream;
import com.talrovik.ag.storage.couch.attachment.Attachment2;
import com.talrovik.ag.storage.couch.repository.AbstractAttachmentStore;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.replication.ReplicatorController;

import java.io.IOException;

/**
 * Common methods for attachment store / loader.
 *
 */
public class AttachmentStore extends AbstractAttachmentStore {

    private DatabaseManager databaseManager;
    /**
     * Used directly by save, and by load only as the fallback when no app database has the
     * document.
     */
    private String dbName;

    /**
     * Creates the attachment store.
     *
     * @param dbName user database name
     * @param databaseManager database manager
     */
    public AttachmentStore(String dbName, DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
        this.dbName = dbName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String saveAttachment(String id, String name, Attachment2 attachment) {
        Database db = databaseManager.getDatabase(dbName);
        Document document = db.getDocument(id);
        // The new revision starts from the current one, so existing properties and attachments
        // carry over and only this attachment is added or replaced.
        UnsavedRevision revision = document.getCurrentRevision().createRevision();
        try {
            revision.setAttachment(attachment.getName(), attachment.getContentType(), attachment.openInputStream());
            SavedRevision savedRevision = revision.save();
            // The returned value is the id of the new revision, not of the document.
            return savedRevision.getId();
        } catch (CouchbaseLiteException e) {
            // The stack trace is printed and the failure surfaces to the caller as an unchecked
            // RuntimeException.
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected NamedInputStream loadAttachment(AgCouchDbDocument entity, String name) {
        Document document = findDocument(entity.getId());
        Attachment attachment = document.getCurrentRevision().getAttachment(name);
        try {
            return new NamedInputStream(attachment.getName(), attachment.getContent(), attachment.getContentType(), attachment.getLength());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    private Document findDocument(String id) {
        for (String dbName : ReplicatorController.collectAppDatabaseNames(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            Database db = databaseManager.getDatabase(dbName);
            Document document = db.getDocument(id);
            // A document with no current revision does not exist in that database, so the search
            // moves on to the next one.
            if (document.getCurrentRevision() != null) {
                return document;
            }
        }
        // Fallback to this store's own database, returned without a revision check.
        return databaseManager.getDatabase(dbName).getDocument(id);
    }
}
