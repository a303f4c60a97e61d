/*
 * Keeps table templates parsed from configuration.xml in a static map keyed by template name, and
 * looks up table and column types for the running app. It also maps the MIME types allowed by
 * "documents" columns to file extensions. load must run before getTemplate, getTemplates or
 * getDocumentExtensions return anything; before that, or after a failed load, they give null or
 * empty results. The singleton instance holds no state of its own, and all state lives in the
 * static templates field.
 */
package com.obrolio.storage;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.couch.service.generation.ArchiveReader;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;
import com.talrovik.ag.storage.couch.service.generation.GenerationLoader;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.BaseColumnType;
import com.talrovik.ag.storage.couch.service.generation.exceptions.ApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.exceptions.NullableApiErrorException;
import com.talrovik.ag.storage.couch.service.generation.bundle.entry.FileEntrySource;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage2.AppFiles;
import com.obrolio.resources.ResourceManager;
import com.obrolio.utils.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableTemplateRegistry {

    private static TableTemplateRegistry INSTANCE = new TableTemplateRegistry();

    /**
     * null means no successful load yet; each load replaces the whole map.
     */
    private static Map<String, TableTemplate> templates = null;

    public static TableTemplateRegistry getInstance() {
        return INSTANCE;
    }

    private TableTemplateRegistry() {
        templates = null;
    }

    /**
     * Clears the templates first, so a failed load leaves nothing from a previously loaded app.
     */
    public static void load(Context context, File configurationXml) {
    	templates = null;
    	
        if (configurationXml == null || !configurationXml.exists()) {
        	// With no app or the default app, a missing file returns silently. Otherwise the
        	// dialog is shown and execution still continues into the reader below.
        	if(ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId() == null || ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId().contains("$defaultApp") )
            	return;
            DialogHelper.showErrorDialogWithOptions(ResourceManager.getInstance().getStringForDefaultApp("@string/$msgBoxConfigurationXmlTablesMissingConfigXml"),true,true);
        }

        GenerationLoader reader = new ArchiveReader();
        try {
            List<TableTemplate> parsedTemplates = reader.loadTableTemplates(configurationXml);

            // Always null at this point because of the reset at the start of load, so each load
            // builds a fresh map.
            if(templates == null)
            {
                templates = new HashMap<String, TableTemplate>();
            }
            for (TableTemplate template : parsedTemplates) {
                // Templates sharing a name overwrite each other, so the last one parsed wins.
                templates.put(template.getName(), template);
            }
        } catch (ApiErrorException e) {
            // On a parse error, templates stays null.
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the running app's folder on every call instead of using the loaded templates, and
     * matches on table id. It returns null when no configuration loads, when no table matches, or
     * after a printed NullableApiErrorException.
     */
    static TableType findTableType(String tableId) {

        GenerationLoader reader = new ArchiveReader();
        try {
            GenerationConfiguration cfg = reader.load(new FileEntrySource(AppFiles.INSTANCE.getRunningAppFolder()), false);
            if (cfg == null) {
                return null;
            }
            for (TableType tt : cfg.getConfiguration().getTables()) {
                if (tt.getId().equals(tableId)) {
                    return tt;
                }
            }
        } catch (NullableApiErrorException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Linear search by column id; returns null when no column matches.
     */
    static BaseColumnType findColumnType(TableType tableType, String columnId) {

        for (BaseColumnType columnType : tableType.getColumns()) {
            if (columnType.getId().equals(columnId)) {
                return columnType;
            }
        }

        return null;
    }


    /**
     * Returns the stored map object itself, or null before a successful load.
     */
    public static Map<String, TableTemplate> getTemplates() {
        return templates;
    }

    public static TableTemplate getTemplate(String templateId)
    {
        if(templates != null)
            return templates.get(templateId);

        return null;
    }

    /**
     * Each MIME type in a "documents" column's "formats" setting maps to a one-item list holding
     * its extension. For example, "text/csv" becomes ["csv"] through the fallback if the platform
     * has no mapping. Types with no extension are left out, and a type listed by several columns
     * keeps a single entry.
     */
    public static Map<String, List<String>> getDocumentExtensions(){
        Map<String, List<String>> extensions = new HashMap<>();
        Map<String, TableTemplate> templates = getTemplates();

        if(templates != null) {
            for (TableTemplate table : templates.values()) {
                for (Column col : table.getColumns()) {
                    //TODO how to assure that format for doc was set?
                    if ("documents".equals(col.getDataTypeDefinitionId())) {
                        // Assumes the "formats" setting holds an ArrayList of MIME type strings;
                        // any other list type would fail this cast.
                        ArrayList<String> formats = (ArrayList<String>) col.getSettings().get("formats");
                        if (formats != null && formats.size() > 0) {
                            for (String f : formats) {
                                // The platform's MIME map is tried first; the switch only fills in
                                // the types it returns null for.
                                String fileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                                        f);
                                if (fileExtension == null) {
                                    switch (f) {
                                        case "text/csv":
                                            fileExtension = "csv";
                                            break;
                                        case "message/rfc822":
                                            fileExtension = "eml";
                                            break;
                                        case "application/x-bzip":
                                            fileExtension = "bz";
                                            break;
                                        case "application/x-bzip2":
                                            fileExtension = "bz2";
                                            break;
                                        case "application/x-gzip":
                                            fileExtension = "gz";
                                            break;
                                    }
                                }
                                if (fileExtension != null) {
                                    List<String> allowedExtensions = new ArrayList<>();
                                    allowedExtensions.add(fileExtension);
                                    extensions.put(f, allowedExtensions);
                                }
                            }
                        }
                    }
                }
            }
        }
        return extensions;
    }
}
