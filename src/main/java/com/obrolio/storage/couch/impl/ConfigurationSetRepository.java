/*
 * Loads configuration sets from the "system" database and turns their stored properties into
 * ConfigurationSet objects. Lookup by application goes through a map-only view keyed by the
 * application value. Each matching row either carries the whole configuration as its value or only
 * a string, in which case the document is read by its id. Either way the properties pass through
 * EntryRepository.convertNumbersInMap and a JSON round trip with the shared object mapper, so
 * whole-number doubles are bound as longs.
 */
package com.obrolio.storage.couch.impl;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.internal.RevisionInternal;
import com.talrovik.ag.storage.api.entity.ConfigurationSet;
import com.talrovik.ag.storage.couch.repository.AbstractConfigurationProvider;
import com.talrovik.ag.storage.couch.repository.AttachmentStore;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage.couch.ConfigurationSetStore;
import com.obrolio.utils.ErrorCodes;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Store functions for {@link ConfigurationSet} objects.
 *
 * @see AbstractConfigurationProvider
 */
public class ConfigurationSetRepository extends AbstractConfigurationProvider implements ConfigurationSetStore {

    private DatabaseManager databaseManager;

    /**
     * Creates the repository.
     *
     * @param databaseManager database manager
     * @param attachmentStore attachment store
     */
    public ConfigurationSetRepository(DatabaseManager databaseManager, AttachmentStore attachmentStore) {
        super(attachmentStore);
        this.databaseManager = databaseManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationSet getConfiguration(String id) {
        if (id == null) {
            return null;
        }
        Database database = databaseManager.getDatabase("system");
        // Reads the raw revision with its content; the properties are copied into a mutable map
        // before conversion.
        RevisionInternal document = database.getDocument(id, null, true);
        Map<String, Object> map =  new LinkedHashMap<>();
        map.putAll(document.getProperties());
        try {
            String entry = ObrolioLauncherApplication.objectMapper.writeValueAsString(EntryRepository.convertNumbersInMap(map));
            return ObrolioLauncherApplication.objectMapper.readValue(entry, ConfigurationSet.class);
        } catch (IOException e) {
            e.printStackTrace();
            // A failed JSON round trip yields null, just like a null id.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigurationSet getConfigurationById(String appId) {
        try {
            // Makes sure the view is defined in the system database before it is fetched and
            // queried below.
            StorageManager.getInstance().getDatabaseManager().ensureViewExists("system", ErrorCodes.configurationSetType + "/configurationSetByAppId");
            Database db = databaseManager.getDatabase("system");
            View view = db.getView(ErrorCodes.configurationSetType + "/configurationSetByAppId");
            Query query1 = view.createQuery();
            List<Object> keys = CouchViewQueryExecutor.wrapKeys(appId);
            // Map-only skips any reduce, so each matching document comes back as its own row.
            query1.setMapOnly(true);
            query1.setKeys(keys);
            Iterator<QueryRow> rows = query1.run();

            ConfigurationSet result = null;
            // With no match, result stays null; with several matches each row overwrites the
            // previous result, so the last row wins.
            while (rows.hasNext()) {
                QueryRow row = rows.next();
                // For a string value the value itself is not used; the configuration is read from
                // the row's document instead.
                if (row.getValue() instanceof String) {
                    result = getConfiguration(row.getDocumentId());
                } else {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.putAll((Map<? extends String, ?>) row.getValue());

                    try {
                        String entry = ObrolioLauncherApplication.objectMapper.writeValueAsString(EntryRepository.convertNumbersInMap(map));
                        result = ObrolioLauncherApplication.objectMapper.readValue(entry, ConfigurationSet.class);
                    } catch (IOException e) {
                        // A row that fails to convert is skipped, and the previous result, if any,
                        // is kept.
                        e.printStackTrace();
                    }
                }
            }
            return result;
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConfigurationSetId(String appName) {
        // The application name is used as the view key here.
        ConfigurationSet configurationSet = getConfigurationById(appName);
        return configurationSet != null ? configurationSet.getId() : null;
    }
}
