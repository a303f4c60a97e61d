/*
 * Reads and writes documents held as string-keyed maps, singly or in batches, with the acting
 * user's context. It fills derived reference and attachment fields before saving and lists a
 * document's attachment ids.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.UserContext;
import com.talrovik.ag.storage.api.entity.Table;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default interface which represents repository of document entities.
 *
 */
public interface DocumentRepository {

    List<Map<String, Object>> getDocuments(Collection<String> ids);

    List<String> saveDocuments(List<Map<String, Object>> save, UserContext context, boolean forceTimestamp);

    Map<String, Object> getDocument2(String id);

    void fillReferences(Table table, List<Map<String, Object>> documentsToSave);

    void storeDocuments(List<Map<String, Object>> documents, UserContext context);

    /**
     * In AbstractDocumentRepository, true means saveDocuments returned an empty or null list.
     */
    boolean saveDocument(Map<String, Object> document, UserContext context, boolean forceTimestamp);

    List<Map<String, Object>> fetchDocuments(Collection<String> ids);

    Map<String, Object> fetchDocument(String id);

    Set<String> getAttachmentIds(String id);
}
