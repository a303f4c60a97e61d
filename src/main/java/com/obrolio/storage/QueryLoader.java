/*
 * Reads the running app's queries.xml and parses it into a map of query schemas; it returns null
 * for the default app, for a missing file and for content that could not be read.
 */
package com.obrolio.storage;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.QuerySchema;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.files.ZipStreams;
import com.obrolio.logging.Logger2;
import com.obrolio.utils.XmlUtils;

import java.util.Map;

public class QueryLoader {

    private static final String TAG = "com.obrolio.storage.QueryLoader";

    public static Map<String, QuerySchema> loadQueries() {
        // For the default app no file is looked up and null is returned, which is the same result
        // callers get for a missing or unreadable file.
        if (ObrolioLauncherApplication.instance.getCurrentApp().getAppId() == "$defaultApp") {
            return null;
        }
        StorageFile nextQueryFileFile = AppFiles.INSTANCE.getRunningAppFolder().child("queries.xml");
        if (nextQueryFileFile.exists()) {
            String contentString = ZipStreams.readAsString(nextQueryFileFile);
            // Only a null read counts as invalid content; any string that was read, even an empty
            // one, goes to the parser.
            if (contentString != null) {
                Map<String, QuerySchema> loadedQueries = XmlUtils.parseQuerySchemas(contentString);
                Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "QueryViewsDaoImpl file : " + AppFiles.INSTANCE.getRunningAppFolder().getPath() + "/queries.xml");
                return loadedQueries;
            } else {
                Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "File queries.xml content invalid!");
            }
        } else {
            Logger2.logGroup(Logger2.LogGroup.DATABASE, TAG, "File queries.xml doesn't exist!");
        }
        return null;
    }
}
