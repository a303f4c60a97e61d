/*
 * Builds the on-disk layout as StorageFile paths. Internal folders sit under the app files
 * directory in apps/<appId>, while user data, commands and debug output sit under the external
 * cache and external files directories. Root paths are captured once, when AppFiles is first used.
 * Folders for the running app are resolved on every call from the application's currentApp, so
 * they follow app switches. Most getters only build paths; just the photo and heap-dump getters
 * create their folder.
 */
package com.obrolio.storage2

import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.ObrolioApp
import com.obrolio.files.StorageFile
import com.obrolio.utils.DeviceUtils

object AppFiles {
    /**
     * These roots are read from the application instance when the object is initialised, so
     * AppFiles must not be touched before that instance is available.
     */
    private val DATABASES_PATH = ObrolioLauncherApplication.getInstance().applicationInfo.dataDir + "/databases"
    /**
     * This resolves to the same directory as BASE_FOLDER, so getCouchDbFolder and getBaseFolder
     * point at one place.
     */
    private val COUCH_DB_PATH_FOLDER = ObrolioLauncherApplication.getInstance().filesDir.absolutePath
    private val BASE_FOLDER = ObrolioLauncherApplication.getInstance().filesDir.absolutePath
    private val EXTERNAL_CACHE_PATH =
        ObrolioLauncherApplication.getInstance().externalCacheDir?.absolutePath
    private val EXTERNAL_FILES_PATH =
        ObrolioLauncherApplication.getInstance().getExternalFilesDir(null)?.absolutePath

    fun getBaseFolder(): StorageFile {
        return StorageFile(BASE_FOLDER)
    }

    fun getAppsFolder(): StorageFile {
        return StorageFile(BASE_FOLDER).child("apps")
    }

    fun getConfigSetsFolder(): StorageFile {
        return StorageFile(BASE_FOLDER).child("configSets")
    }

    fun getTempFolder(): StorageFile {
        // The backslash keeps the dollar sign literal, so the folder is named $tmp instead of
        // interpolating a variable.
        return StorageFile(BASE_FOLDER).child("\$tmp")
    }

    fun getRunningAppFolder(): StorageFile {
        // This reads currentApp at call time, so the result changes once another app becomes
        // current. Each getter below that takes no ObrolioApp and uses apps/<appId> goes through
        // here.
        return getAppsFolder().child(ObrolioLauncherApplication.getInstance().currentApp.appId)
    }

    fun getAppFolder(obrolioApp: ObrolioApp): StorageFile {
        return getAppsFolder().child(obrolioApp.appId)
    }

    fun getControlFolder(): StorageFile {
        return getRunningAppFolder().child("control")
    }

    fun getControlFolder(obrolioApp: ObrolioApp): StorageFile {
        return getAppFolder(obrolioApp).child("control")
    }

    //database

    fun getDatabaseFolder(): StorageFile {
        return getRunningAppFolder().child("database")
    }

    fun getDatabaseFolder(obrolioApp: ObrolioApp): StorageFile {
        return getAppFolder(obrolioApp).child("database")
    }

    //asset

    fun getAssetsFolder(): StorageFile {
        return getRunningAppFolder().child("assets")
    }

    fun getAssetsFolder(obrolioApp: ObrolioApp): StorageFile {
        return getAppFolder(obrolioApp).child("assets")
    }

    //database


    fun getDatabasesFolder(): StorageFile {
        return StorageFile(DATABASES_PATH)
    }

    fun getCouchDbFolder(): StorageFile {
        return StorageFile(COUCH_DB_PATH_FOLDER)
    }

    //settings

    fun getSettingsFolder(): StorageFile {
        return getRunningAppFolder().child("settings")
    }

    fun getSettingsFolder(obrolioApp: ObrolioApp): StorageFile {
        return getAppFolder(obrolioApp).child("settings")
    }


    //values

    fun getValuesFolder(qualifier: String?): StorageFile {
        // A null qualifier gives the plain values folder, and "en" gives values-en.
        val exactQualifier = if (qualifier != null) "-$qualifier" else ""
        return getRunningAppFolder().child("values$exactQualifier")
    }

    fun getValuesFolder(obrolioApp: ObrolioApp, qualifier: String?): StorageFile {
        val exactQualifier = if (qualifier != null) "-$qualifier" else ""
        return getAppFolder(obrolioApp).child("values$exactQualifier")
    }


    //layout

    fun getLayoutFolder(): StorageFile {
        return getRunningAppFolder().child("layout")
    }

    fun getLayoutFolder(obrolioApp: ObrolioApp): StorageFile {
        return getAppFolder(obrolioApp).child("layout")
    }

    //drawable

    fun getDrawableFolder(obrolioApp: ObrolioApp, densityQualifier: DeviceUtils.DensityBucket): StorageFile {
        // The name always carries the bucket's label as a suffix, giving drawable-<label>.
        return getAppFolder(obrolioApp).child("drawable-${densityQualifier.getLabel()}")
    }

    private val externalCacheFolder: StorageFile
        private get() {
            // This is checked on every access, so callers get a RuntimeException rather than a
            // null path when the external cache was missing at initialisation.
            if (EXTERNAL_CACHE_PATH == null) {
                throw RuntimeException("external cache folder does not exist")
            }
            return StorageFile(EXTERNAL_CACHE_PATH)
        }

    private val externalFilesFolder: StorageFile
        private get() {
            if (EXTERNAL_FILES_PATH == null) {
                throw RuntimeException("external files folder does not exist")
            }
            return StorageFile(EXTERNAL_FILES_PATH)
        }

    // externalCache/apps/
    private val externalAppsFolder: StorageFile
        private get() = externalCacheFolder.child("apps")

    // externalCache/apps/appId
    fun getExternalRunningAppFolder(): StorageFile {
        return externalAppsFolder.child(ObrolioLauncherApplication.getInstance().currentApp.appId)
    }

    // externalCache/apps/appId/userData
    fun getUserDataFolder(): StorageFile {
        return getExternalRunningAppFolder().child("userData")
    }

    // externalCache/apps/appId/userData/photo
    fun getPhotosFolder(): StorageFile {
        // Unlike its siblings, this getter creates the photo folder on first use. It resolves the
        // user-data path up to three times, each time reading currentApp.
        if (!getUserDataFolder().child("photo").exists()) getUserDataFolder()
            .createFolder("photo")
        return getUserDataFolder().child("photo")
    }

    // externalCache/apps/appId/userData/video
    fun getVideoFolder(): StorageFile {
        return getUserDataFolder().child("video")
    }

    // externalCache/apps/appId/userData/signature
    fun getSignatureFolder(): StorageFile {
        return getUserDataFolder().child("signature")
    }

    // externalCache/apps/appId/userData/audio
    fun getAudioFolder(): StorageFile {
        return getUserDataFolder().child("audio")
    }

    // externalCache/apps/appId/userData/attachments
    val attachmentsFolder: StorageFile
        get() = getUserDataFolder().child("attachments")

    // externalFiles/debug/
    fun getDebugFolder(): StorageFile {
        return externalFilesFolder.child("debug")
    }

    // externalFiles/debug/crashReports
    val crashReportsFolder: StorageFile
        get() = getDebugFolder().child("crashReports")


    // externalCache/command
    val commandFolder: StorageFile
        get() = externalCacheFolder.child("command")


    // externalCache/misc
    val miscFolder: StorageFile
        get() = externalCacheFolder.child("misc")

    fun listAppIds(): List<String> {
        // A null listing yields an empty list. Each entry's name is returned without checking
        // whether it is a folder.
        return getAppsFolder().listFiles()
            ?.map { it.name }
            ?: ArrayList<String>()
    }

    fun getHeapDumpsFolder(): StorageFile {
        // Like the photo folder, this is created on demand, but under external files rather than
        // the external cache.
        if (!getDebugFolder().child("heapdumps").exists()) getDebugFolder().createFolder("heapdumps")
        return getDebugFolder().child("heapdumps")
    }
}
