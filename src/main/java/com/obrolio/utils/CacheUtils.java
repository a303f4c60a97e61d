/*
 * Sets up per-query storage caches for the signed-in user's company, and can force some classes to
 * load early. initStorage and clearStorage share the static DatabaseManager.tables map:
 * initStorage does its work only while that map is empty, and clearStorage empties it so a later
 * initStorage call runs again.
 */
package com.obrolio.utils;

import android.content.Context;

import com.talrovik.ag.storage.api.setting.PhoneNumberSetting;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.entities.QuerySchema;
import com.obrolio.storage.ConfigSetLoader;
import com.obrolio.storage.QueryLoader;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.actions.model.WidgetDataNode;

import java.util.Map;
import java.util.Set;

public class CacheUtils {

    /**
     * Initialize storage caches.
     */
    public static void initStorage(Context context, StorageManager storageManager) {

        // When any table is already present, nothing is initialized.
        if (DatabaseManager.tables.size() == 0) {
            String company = null;
            // The cast throws ClassCastException unless context is a LayoutActivity.
            AgUserAndroid user = ((LayoutActivity) context).getCurrentUser();
            if (user == null) {
                return;
            }

            company = user.getCompany();
            if (company == null || company.equals("")) {
                return;
            }

            Map<String, QuerySchema> querySchemas = QueryLoader.loadQueries();

            if (querySchemas != null) {
                Set<String> querySchemaKeys = querySchemas.keySet();

                for (String key : querySchemaKeys) {

                    // Calls initQueryCache once for each key returned by
                    // QueryLoader.loadQueries().
                    storageManager.initQueryCache(key);
                }
            }

        }
    }

    public static void clearStorage() {
        DatabaseManager.tables.clear();
    }

    /**
     * Touches some classes so they are loaded early.
     * 
     */
    public static void initClasses() {
        new WidgetDataNode();
        new ErrorCodes();
        new ConfigSetLoader();
        // The results of these calls are discarded, so they run only to load their classes.
        PhoneNumberSetting.isValidPhoneNumber("");
        com.talrovik.ag.storage.couch.util.StringUtils2.decodeBase32("");
    }
}
