/*
 * Builds file-system paths for an app's resource files and splits resource ids and slash-separated
 * paths into their parts. Values files for strings, string constants, arrays and styles sit in a
 * values folder chosen from the current locale code; each getter returns null when the file does
 * not exist, which ResourceManager2 takes as the cue to try the next location. Drawable paths are
 * found by searching density folders and then every app folder whose name starts with "drawable",
 * completing the file name from a directory listing.
 */
package com.obrolio.resources;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage2.AppFiles;
import com.obrolio.files.StorageFile;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.DeviceUtils;
import com.obrolio.utils.StringUtils2;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class ResourcePaths {

    /**
     * VALUES_XX resolves the values folder with the current locale code, or with null when that
     * code is German's; VALUES uses ResourceManager.language's code for strings and arrays, but
     * null for styles.
     */
    public enum ValuesDirType {
        VALUES_XX,
        VALUES
    }

    public enum StringFileType {
        /**
         * fileName is the file looked up inside the chosen values folder; loadString tries STRINGS
         * before CONSTANTS.
         */
        STRINGS("strings.xml"),
        CONSTANTS("string_constants.xml");

        public final String fileName;

        StringFileType(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }

    /**
     * Reference prefixes for resource ids; loadString checks stringPrefix, and getFileName drops
     * everything up to the last slash of such an id.
     */
    public static String stringPrefix = "@string/";
    public static String animPrefix = "@anim/";
    public static String arrayPrefix = "@array/";
    public static String attrPrefix = "@attr/";
    public static String colorPrefix = "@color/";
    public static String drawablePrefix = "@drawable/";
    public static String idPrefix = "@+id/";
    public static String layoutPrefix = "@layout/";
    public static String rawPrefix = "@raw/";
    public static String stylePrefix = "@style/";
    public static String xmlPrefix = "@xml/";
    public static String viewPrefix = "@view/";
    public static String variablePrefix = "@variable/";
    public static String externalTablePrefix = "@externalTable/";

    private static String logTag = "com.obrolio.resources.ResourcePaths";

    public static String getFileName(String path) {
        String fileName = null;
        int index = path.lastIndexOf("/");

        if (index != -1) {
            index++;
            fileName = path.substring(index);
        }

        return fileName;
    }

    /**
     * Returns the appId represented in the given filePath. If the filePath does not contain exactly two slashes,
     * the id of the current app is returned.
     */
    public static String getAppIdFromPath(String filePath) {
        String appId;

        // If there are 2 slashes, the app id is the segment between them
        if (StringUtils.countMatches(filePath, "/") == 2) {
            int i1 = filePath.indexOf("/");
            int i2 = filePath.lastIndexOf("/");
            // e.g. "@drawable/app1/icon" gives "app1", while "@drawable/icon" has one slash and
            // resolves to the current app.
            appId = filePath.substring(i1 + 1, i2);
        } else {
            appId = ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId();
        }

        return appId;
    }

    public static String getValuesFilePath(String appId, ValuesDirType valuesDir, StringFileType fileType) {
        String valuesPath = null;
        String languageCode = null;
        // When the locale code equals German's code, languageCode stays null and VALUES_XX asks
        // getValuesFolder for a null language; any other locale passes its own code.
        if (!ObrolioLauncherApplication.getLocaleCode().equals(ResourceManager.Language.GERMAN.getCode())) {
            languageCode = ObrolioLauncherApplication.getLocaleCode();
        }
        switch (valuesDir) {
            case VALUES_XX:
                StorageFile stringFile = AppFiles.INSTANCE.getValuesFolder(new ObrolioApp(appId), languageCode).child(fileType.getFileName());
                if (stringFile.exists()) {
                    valuesPath = stringFile.getAbsolutePath();
                }
                break;
            case VALUES:
                // VALUES ignores the current locale and always uses ResourceManager.language's
                // code.
                stringFile = AppFiles.INSTANCE.getValuesFolder(new ObrolioApp(appId), ResourceManager.language.getCode()).child(fileType.getFileName());
                if (stringFile.exists()) {
                    valuesPath = stringFile.getAbsolutePath();
                }
                break;
        }
        return valuesPath;
    }

    public static String getArraysFilePath(String appId, ValuesDirType valuesDir) {
        String valuesPath = null;
        String languageCode = null;
        // Same locale rule as getValuesFilePath, with the file name fixed to "arrays.xml".
        if (!ObrolioLauncherApplication.getLocaleCode().equals(ResourceManager.Language.GERMAN.getCode())) {
            languageCode = ObrolioLauncherApplication.getLocaleCode();
        }
        switch (valuesDir) {
            case VALUES_XX:
                StorageFile stringFile = AppFiles.INSTANCE.getValuesFolder(new ObrolioApp(appId), languageCode).child("arrays.xml");
                if (stringFile.exists()) {
                    valuesPath = stringFile.getAbsolutePath();
                }
                break;
            case VALUES:
                stringFile = AppFiles.INSTANCE.getValuesFolder(new ObrolioApp(appId), ResourceManager.language.getCode()).child("arrays.xml");
                if (stringFile.exists()) {
                    valuesPath = stringFile.getAbsolutePath();
                }
                break;
        }
        return valuesPath;
    }

    public static File getStylesFile(String appId, ValuesDirType valuesDir) {
        File stylesFile = null;
        String languageCode = null;
        if (!ObrolioLauncherApplication.getLocaleCode().equals(ResourceManager.Language.GERMAN.getCode())) {
            languageCode = ObrolioLauncherApplication.getLocaleCode();
        }
        switch (valuesDir) {
            case VALUES_XX:
                // The StorageFile is assigned to a File variable, so the existing StorageFile
                // itself is returned.
                StorageFile arraysFile = AppFiles.INSTANCE.getValuesFolder(new ObrolioApp(appId), languageCode).child("styles.xml");
                if (arraysFile.exists()) {
                    stylesFile = arraysFile;
                }
                break;
            case VALUES:
                // VALUES passes a null language here rather than ResourceManager.language as the
                // other two getters do; the cast fixes the argument's type as String.
                arraysFile = AppFiles.INSTANCE.getValuesFolder(new ObrolioApp(appId), (String) null).child("styles.xml");
                if (arraysFile.exists()) {
                    stylesFile = arraysFile;
                }
                break;
        }
        return stylesFile;
    }


    private static DeviceUtils.DensityBucket getDensity(String densityLabel) {
        // The result comes from StorageManager's stored densityLabel when it is non-null and
        // non-empty, otherwise from the device's own density bucket.
        if ((StorageManager.getInstance().densityLabel != null) &&
                (!StorageManager.getInstance().densityLabel.equals(""))) {
            return DeviceUtils.DensityBucket.fromLabel(StorageManager.getInstance().densityLabel);
        }

        return DeviceUtils.getDensityBucket();
    }

    /**
     * @param drawableId
     * @return must return null when nothing is found in Application and not use defaultApp "$defaultApp"
     */
    public static String getDrawablePath(String appId, String drawableId) {
        StorageFile file = AppFiles.INSTANCE.getDrawableFolder(
                new ObrolioApp(appId),
                getDensity(StorageManager.getInstance().densityLabel));

        // The base name after the last slash is joined with what findDrawableFileName returns for
        // that folder, and the path is used only if that file exists.
        StorageFile child = file.child(getFileName(drawableId) + findDrawableFileName(file.getPath(), getFileName(drawableId)));
        if (child.exists()) {
            return child.getAbsolutePath();

        }

        // Differs from the first folder only when StorageManager's densityLabel is null: then HDPI
        // is searched instead of the device bucket; an empty label gives the same folder as the
        // first lookup.
        StorageFile root =
                AppFiles.INSTANCE.getDrawableFolder(new ObrolioApp(appId), StorageManager.getInstance().densityLabel == null ?
                        DeviceUtils.DensityBucket.HDPI : getDensity(
                        StorageManager.getInstance().densityLabel));

        StorageFile nfile = root.child(getFileName(drawableId) + findDrawableFileName(root.getPath(), getFileName(drawableId)));
        if (nfile.exists()) {
            return nfile.getAbsolutePath();
        }

        StorageFile appRoot = AppFiles.INSTANCE.getAppFolder(new ObrolioApp(appId));
        String[] drawableDirIds = appRoot.list();

        // Scans the app root for folders whose name starts with "drawable". Each match is taken
        // as a child of the app root.
        for (String did : drawableDirIds) {
            // Folders are checked in the order list() returns, and the first existing match wins.
            if (did.startsWith("drawable")) {
                root = appRoot.child(did);
                nfile =
                        root.child(getFileName(drawableId) +
                                findDrawableFileName(root.getPath(), getFileName(drawableId)));
                if (nfile.exists()) {
                    return nfile.getAbsolutePath();
                }
            }
        }
        return null;
    }

    /**
     * Returns the trailing part, as split around "." by StringUtils2, of the first listed file
     * whose leading part equals drawableId, or null when none matches; File.listFiles gives no
     * fixed order, so files sharing a base name are picked arbitrarily.
     */
    private static String findDrawableFileName(String path, String drawableId) {
        ArrayList<String> drawableNames = listFileNames(path);
        for (String drawableName : drawableNames) {
            String name = StringUtils2.substringAround(".", StringUtils2.enabled,
                    drawableName);
            String suffix =
                    StringUtils2.substringAround(".", StringUtils2.verbose,
                            drawableName, true);
            if ((name != null) && name.equals(drawableId)) {
                return suffix;
            }
        }
        return null;
    }

    private static ArrayList<String> listFileNames(String path) {
        ArrayList<String> names = new ArrayList<String>();
        File folder = new File(path);
        // listFiles returns null when the path is not a readable directory; the null check turns
        // that into an empty list.
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles != null) {
            for (int i = 0; i < listOfFiles.length; i++) {
                names.add(listOfFiles[i].getName());
            }
        }

        return names;
    }


    public static boolean existsInLocale(String appId) {
        String languageCode = null;
        // Same German-to-null rule as the path getters, but the code comes from the
        // "PREF_KEY_LOCALE" preference, defaulting to ResourceManager.language's code, instead of
        // getLocaleCode.
        if (!AgPreferences.getString("PREF_KEY_LOCALE", ResourceManager.language.getCode()).equals(ResourceManager.Language.GERMAN.getCode())) {
            languageCode = AgPreferences.getString("PREF_KEY_LOCALE", ResourceManager.language.getCode());
        }
        return AppFiles.INSTANCE.getValuesFolder(new ObrolioApp(appId), languageCode).exists();
    }

    public static String removeAppIdSegment(String absolutePath) {
        int i1 = absolutePath.indexOf("/");
        int i2 = absolutePath.lastIndexOf("/");

        // Equal indices mean at most one slash, including -1 for none, e.g. "@drawable/icon" is
        // returned unchanged.
        if (i1 == i2) {
            //there is no segmentation
            return absolutePath;
        } else {
            // Cuts out the segment between the first and last slash, e.g. "a/app1/b.png" has
            // indices 1 and 6 and becomes "a" + "/b.png" = "a/b.png".
            return absolutePath.substring(0, i1) + absolutePath.substring(i2, absolutePath.length());
        }
    }

    public static String getAppIdSegment(String absolutePath) {
        int i1 = absolutePath.indexOf("/");
        int i2 = absolutePath.lastIndexOf("/");

        if (i2 == i1) {
            //there is no segmentation
            return null;
        } else {
            // e.g. "a/app1/b.png" gives "app1"; with more than two slashes every middle segment is
            // returned together.
            return absolutePath.substring(i1 + 1, i2);
        }
    }

}
