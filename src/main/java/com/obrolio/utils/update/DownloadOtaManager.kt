/*
 * Forwards over-the-air update calls to an optional service singleton that is found by reflection
 * when this object first loads. The init block stores that singleton in manager. Most methods then
 * find a declared member with the same name on the service's class and call it with their own
 * arguments, casting the result to the wrapper's return type. When the service class is absent,
 * manager stays null and every call falls back to a fixed default: nothing happens, or the method
 * returns null, false, or true for canInstallPackagesLauncherOrNotAvailable. The listener setter
 * is the one exception, because it writes a private field directly instead of calling a method.
 */
package com.obrolio.utils.update

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.net.Uri
import android.os.Build
import com.obrolio.entities.Apk
import com.obrolio.entities.Configuration
import com.obrolio.logging.Logger2
import kotlin.reflect.full.declaredMembers

object DownloadOtaManager {

    private val TAG = DownloadOtaManager::class.java.name
    const val PREF_DOWNLOADED_IDS = "downloadIds" //downloaded ids are stored in this pref
    const val SHARED_PREF_IS_GOOGLE_REPO = "isGoogleRepo"

    /**
     * Holds the Kotlin object instance of the service. It stays null if the class is missing or if
     * the class is not declared as an object, since objectInstance returns null for ordinary
     * classes.
     */
    var manager: Any? = null

    // The OTA service is optional, so its singleton is looked up by reflection
    init {
        try {
            if (manager == null) {
                val clazz =
                    Class.forName("com.obrolio.utils.update.DownloadOtaService")
                manager =
                    clazz.kotlin.objectInstance
            }
        } catch (e: ClassNotFoundException) {
            // Only a missing class is caught here, so any other reflection failure propagates out
            // of object initialization.
            Logger2.logOther(TAG, "OTA mechanism not included, Google.")
        }
    }


    fun check(context: Context) {
        manager?.let {
            // Members are matched by name alone, so find returns the first declared member with
            // that name whatever its parameters. declaredMembers leaves out inherited members, so
            // the target must be declared on the service class itself.
            val member = manager!!::class.declaredMembers.find {
                it.name == "check"
            }
            member?.let {
                member.call(manager, context)
            }
        }
    }



    fun checkPermissions(context: Context): Boolean {

        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "checkPermissions"
            }
            member?.let {
               // If the service has no member with this name, execution falls through and the
               // method returns false.
               return member.call(manager, context) as Boolean
            }
        }
        return false
    }

    fun getApkInfo(): Apk? {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "getApkInfo"
            }
            member?.let {
                // The nullable cast lets the service return null, which callers see the same as
                // the no-service case.
                return member.call(manager) as Apk?
            }
        }
        return null
    }
    fun checkAndStoreOTARepoUsed(context: Context) {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "checkAndStoreOTARepoUsed"
            }
            member?.let {
                member.call(manager, context)
            }
        }
    }

    /**
     * Unlike the other wrappers, a missing target here is not skipped silently: getDeclaredField
     * throws NoSuchFieldException.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    fun setApkUpdateStatesListener(updateStatesListener: UpdateStatesListener?) {
        if(manager == null)
            return
        // Java reflection reads the backing field by name, so the service must keep a field named
        // exactly apkUpdateStatesListener.
        val field = manager!!.javaClass.getDeclaredField("apkUpdateStatesListener")
        // The field is private to the service, so access checks must be turned off before it can
        // be written.
        field.isAccessible = true
        field[manager] = updateStatesListener
    }
    fun startUpdateDialog(context: Context): Boolean {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "startUpdateDialog"
            }
            member?.let {
              return   member.call(manager, context) as Boolean
            }
        }
        return false
    }
    fun registerDownloadCompleteReceiver(
        context: Context,
        apkUpdateStateslistener: UpdateStatesListener?
    ): BroadcastReceiver? {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "registerDownloadCompleteReceiver"
            }
            member?.let {
                // The listener is passed straight through as the second argument and does not go
                // through the field set by setApkUpdateStatesListener.
                return member.call(manager, context, apkUpdateStateslistener) as BroadcastReceiver
            }
        }
        return null
    }
    fun getApkUrl(): String? {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "getApkUrl"
            }
            member?.let {
                return member.call(manager) as String?

            }
        }
        return null
    }
    fun getDownloadCompleteReceiver(): BroadcastReceiver? {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "getDownloadCompleteReceiver"
            }
            member?.let {
                return member.call(manager) as BroadcastReceiver

            }
        }
        return null
    }
    fun getInstallationCompleteReceiver(): BroadcastReceiver? {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "getInstallationCompleteReceiver"
            }
            member?.let {
                return member.call(manager) as BroadcastReceiver
            }
        }
        return null
    }
    fun getConfigurationInfo(appId: String): Apk? {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "getConfigurationInfo"
            }
            member?.let {
                // appId is the only argument forwarded, and a null result is allowed.
                return member.call(manager, appId) as Apk?
            }
        }
        return null
   }
    fun startGooglePlayStoreInstaller(context: Context, appId: String) {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "startGooglePlayStoreInstaller"
            }
            member?.let {
                member.call(manager, context, appId)

            }
        }
    }
    fun downloadApkFromObrolio(activity: Activity, uri: Uri, appId: String) {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "downloadApkFromObrolio"
            }
            member?.let {
                member.call(manager, activity, uri, appId)
            }
        }
    }
    fun getConfigurationAll(): Configuration? {
        manager?.let {
            val member = manager!!::class.declaredMembers.find {
                it.name == "getConfigurationAll"
            }
            member?.let {
                return member.call(manager) as Configuration?
            }
        }
        return null
    }
    /**
     * Returns true whenever the check cannot run. With no service, or on an API level below 26
     * (Build.VERSION_CODES.O), it returns true without any reflection, so install permission never
     * blocks in those cases.
     */
    fun canInstallPackagesLauncherOrNotAvailable(context: Context): Boolean {
        if(manager == null) {
            return true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.let {
                val member = manager!!::class.declaredMembers.find {
                    it.name == "canInstallPackagesLauncherOrNotAvailable"
                }
                member?.let {
                    return member.call(manager, context) as Boolean
                }
            }
        }
        return true
    }
    /**
     * Defaults the opposite way to canInstallPackagesLauncherOrNotAvailable. It returns false when
     * there is no service, when the API level is below 26, or when the member is not found.
     */
    fun isRequestInstallPackagesManifestExists(context: Context): Boolean {
        if (manager == null)
            return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            manager?.let {
                val member = manager!!::class.declaredMembers.find {
                    it.name == "isRequestInstallPackagesManifestExists"
                }
                member?.let {
                    return member.call(manager, context) as Boolean
                }
            }

        }
        return false
    }






}
