/*
 * Resolves a value for a named field of a table item, possibly throwing StorageException.
 */
package com.talrovik.ag.storage.couch.service.enrich;

import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.error.StorageException;

import java.util.Map;

public interface ValueResolver {

    Object resolve(String field, Table table, Map<String, Object> item) throws StorageException;
}
