/*
 * Prepares translation data from the system database as a Lifecycle. open loads three resource
 * tables, the rows of the languages and flavours tables, and the app name and flavour from the
 * settings file; close drops the cached rows and settings. Each item is loaded only when missing
 * or stale, so open can be called repeatedly. Calling close and then open reloads the rows and
 * settings but keeps the tables.
 */
package com.obrolio.storage.couch.impl;

import com.talrovik.ag.storage.api.entity.Table;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.datatypes.DtRows;
import com.obrolio.storage2.AppFiles;
import com.obrolio.logging.Logger2;
import com.obrolio.logging.Logger2.LogGroup;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.couch.Lifecycle;
import com.obrolio.utils.ErrorCodes;
import com.obrolio.utils.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TranslationService implements Lifecycle {

    private static final String TAG = TranslationService.class.getName();

    private Table resourceTableCopy;
    private Table resourceTable;

    private Table languagesTable;
    private Table flavoursTable;
    private Table applicationsTable;

    private DtRows languageRows = new DtRows();
    private DtRows flavourRows = new DtRows();

    private String appIdForFlavour;
    private String appIdForAppName;

    private String appName = null;
    private String flavour = null;

    @Override
    public void open() {
        // Each table is fetched only while still null, so a later open retries tables that were
        // absent before. The lookup uses company mainUser and app system in the system database.
        if (languagesTable == null) {
            languagesTable = StorageManager.getInstance().getTableService("system").createTable("system", "mainUser",
                    "system", "ResourcesLanguages");
        }
        if (flavoursTable == null) {
            flavoursTable = StorageManager.getInstance().getTableService("system").createTable("system", "mainUser",
                    "system", "ResourcesFlavours");
        }
        if (applicationsTable == null) {
            applicationsTable = StorageManager.getInstance().getTableService("system").createTable("system", "mainUser",
                    "system", "ResourcesApplications");
        }
        // If any table is still missing, open stops here, leaving the rows, app name and flavour
        // as they were.
        if (languagesTable == null) {
            Logger2.logGroup(LogGroup.INFO, TAG, "ResourcesLanguages not replicated yet skipping initialization of translation service.");
            return;
        }
        if (flavoursTable == null) {
            Logger2.logGroup(LogGroup.INFO, TAG, "ResourcesFlavours not replicated yet skipping initialization of translation service.");
            return;
        }
        if (applicationsTable == null) {
            Logger2.logGroup(LogGroup.INFO, TAG, "ResourcesApplications not replicated yet skipping initialization of translation service.");
            return;
        }

        // Rows are queried by the table's id only when the list is empty, which is also the state
        // close leaves it in.
        if (languageRows == null || languageRows.getRows().isEmpty()) {
            List<Object> languageRowKeys = new ArrayList<>();
            languageRowKeys.add(languagesTable.getId());

            languageRows = StorageManager.getInstance().getQueryStore("system").queryRows("CouchDbTable/documentsByTableId", languageRowKeys);
        }

        if (flavourRows == null || flavourRows.getRows().isEmpty()) {
            List<Object> flavourRowKeys = new ArrayList<>();
            flavourRowKeys.add(flavoursTable.getId());

            flavourRows = StorageManager.getInstance().getQueryStore("system").queryRows(ErrorCodes.couchDbTableType + "/" + "documentsByTableId", flavourRowKeys);
        }

        // Reload the app name whenever the current app changes
        if (appName == null || !appIdForAppName.equals(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            // Both values come from common.xml in the settings folder, and the app id is stored
            // beside each one to detect a later switch. While appName is null, the second check is
            // skipped, so the still-null appIdForAppName is never dereferenced.
            File appNameBytes = AppFiles.INSTANCE.getSettingsFolder().child("common.xml");
            appName = XmlUtils.getStringResource(appNameBytes, "appName");
            appIdForAppName = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        }

        // Reload the flavour whenever the current app changes
        if (flavour == null || !appIdForFlavour.equals(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId())) {
            File flavourBytes = AppFiles.INSTANCE.getSettingsFolder().child("common.xml");
            flavour = XmlUtils.getStringResource(flavourBytes, "flavour");
            appIdForFlavour = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        }
    }

    @Override
    public void close() {
        // The row lists are cleared in place rather than replaced, so open sees them as empty and
        // queries again.
        if (languageRows != null) {
            languageRows.getRows().clear();
        }
        if (flavourRows != null) {
            flavourRows.getRows().clear();
        }

        resourceTableCopy = null;
        resourceTable = null;
        // Clearing appName and flavour forces a reread from the settings file on the next open;
        // the three tables and the stored app ids are kept.
        appName = null;
        flavour = null;
    }
}
