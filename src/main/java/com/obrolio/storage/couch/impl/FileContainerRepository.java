/*
 * Keeps file containers as Couchbase Lite documents for the abstract file container repository.
 * New containers are written to the database named at construction, and the generated document id
 * is set back on the container. Reads search the current app's databases for the first one holding
 * the id, then fall back to the construction database. They map the document's properties to a
 * FileContainer through ObjectConverter.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.talrovik.ag.storage.api.entity.FileContainer;
import com.talrovik.ag.storage.couch.repository.AbstractFileContainerRepository;
import com.talrovik.ag.storage.couch.repository.AttachmentStore;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.ObjectConverter;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.replication.ReplicatorController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FileContainerRepository extends AbstractFileContainerRepository {

    DatabaseManager databaseManager;
    String databaseName;

    public FileContainerRepository(String databaseName, DatabaseManager databaseManager, AttachmentStore attachmentStore) {
        super(attachmentStore);
        this.databaseManager = databaseManager;
        this.databaseName = databaseName;
    }

    @Override
    public void deleteFiles(Collection<FileContainer> fileContainers) {
    }

    @Override
    protected void prepareContainer(FileContainer container) {
        //get new file id and persist his without content
        Database db = databaseManager.getDatabase(databaseName);
        Document newDocument = db.createDocument();
        Map<String, Object> map = ObrolioLauncherApplication.objectMapper.convertValue(container, Map.class);
        try {
            newDocument.putProperties(map);
            // The id is set on the container only after the properties are saved, so on failure
            // the container keeps its old id and a RuntimeException is thrown.
            container.setId(newDocument.getId());
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    @Override
    public FileContainer getFile(String id) {
        Document document = findDocument(id);
        FileContainer fileContainer = null;
        if (document != null) {
            fileContainer = (FileContainer) ObjectConverter.convertValue(document.getProperties(), FileContainer.class);
        }
        return fileContainer;
    }

    @Override
    public List<FileContainer> getFiles(Collection<String> attachmentIds) {
        List<FileContainer> fileContainers = new ArrayList<>();
        // Yields one result per id in input order; a null from getFile is kept in its place.
        for (String attachmentId : attachmentIds) {
            fileContainers.add(getFile(attachmentId));
        }
        return fileContainers;
    }

    private Document findDocument(String id) {
        for (String dbName : ReplicatorController.collectAppDatabaseNames(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            Database db = databaseManager.getDatabase(dbName);
            Document document = db.getDocument(id);
            // A missing current revision means the document does not exist in that database, so
            // the next database is tried.
            if (document.getCurrentRevision() != null) {
                return document;
            }
        }
        // The fallback document is returned without a revision check.
        return databaseManager.getDatabase(databaseName).getDocument(id);
    }
}
