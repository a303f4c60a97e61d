/*
 * Loads, saves and deletes modification requests, one at a time by id or as the list belonging to
 * a table id.
 */
package com.talrovik.ag.storage.couch.repository;

import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;

import java.util.List;

/**
 * Repository which presents access to modification request.
 *
 */
public interface ModificationRequestRepository {

    ModificationRequest getModificationRequest(String id);

    void saveModificationRequest(ModificationRequest request);

    List<ModificationRequest> getModificationRequests(String tableId);

    void deleteModificationRequest(ModificationRequest request);
}
