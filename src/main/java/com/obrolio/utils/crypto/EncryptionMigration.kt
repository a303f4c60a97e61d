/*
 * Below API O, performs a one-time pass that reads values stored with CryptoUtils and rewrites
 * them. The NFC credentials preference is re-encrypted with ApplicationNameCodec. Each user record
 * is decrypted and passed back through UserStore.updateUser. Each userApplications row is
 * rewritten with a Codec-encrypted name.
 */
package com.obrolio.utils.crypto

import android.content.ContentValues
import android.database.Cursor
import android.os.Build
import com.obrolio.storage.database2.ObrolioDatabase
import com.obrolio.storage.database2.UserApplicationDao
import com.obrolio.storage.database2.UserRecord
import com.obrolio.storage.database2.UserStore
import com.obrolio.utils.AgPreferences
import com.obrolio.utils.AppLauncher

object EncryptionMigration {

    fun migrate() {
        if (AppLauncher.isApiAtLeast(Build.VERSION_CODES.O)) {
            // no need to migrate since decryption and encryption does the same thing
            return
        }

        // Any preference key that starts with this name counts as the flag.
        if (AgPreferences.containsPrefix("PREF_KEY_MIGRATE_ENC")) {
            return
        }

        // The flag is written before any data is touched, so a crash partway through does not make
        // the migration run again.
        AgPreferences.putBoolean("PREF_KEY_MIGRATE_ENC", true)

        // NFC credentials
        if (AgPreferences.getString("PREF_KEY_LOGIN_NFC", null) != null) {
            // CryptoUtils decrypts the old value. If the result is an empty string, an empty
            // string is stored in its place.
            val credentials = CryptoUtils.decrypt(
                AgPreferences.getString("PREF_KEY_LOGIN_NFC", ""));
            AgPreferences.putString("PREF_KEY_LOGIN_NFC",
                    if (credentials != "") ApplicationNameCodec.encrypt(credentials).toString() else "");
        }

        // USERS
        for (u in loadUsers()) {
            // Users are loaded in full first, then updated one at a time from the decrypted
            // fields.
            UserStore.updateUser(u.userId, u.userName, u.accessToken, u.password, u.displayName, u.userJson);
        }

        // USER APPLICATIONS
        for (app in loadUserApplications()) {
            val values = ContentValues().apply {
                put("userId", app.userId)
                put("applicationName", ApplicationNameCodec.encrypt(app.applicationId))
                put("isApk", app.isApk)
            }
            // The database instance is fetched again on each row, so it picks up a new one if a
            // loader destroyed the old one.
            val db = ObrolioDatabase.getInstance().database
            // The row is matched by the CryptoUtils encryption of the decrypted name. userId and
            // isApk are written back unchanged.
            db.update("userApplications",
                    values, "userId = ? AND applicationName = ?",
                    arrayOf(app.userId.toString(), CryptoUtils.encrypt(app.applicationId)));

        }
    }

    /**
     * A row that fails to read is skipped. On a cursor error, the rows read so far are still
     * returned and the database instance is destroyed.
     */
    private fun loadUsers(): MutableList<UserRecord> {
        val l = ArrayList<UserRecord>();
        // use closes the cursor even when the catch destroys the database instance.
        ObrolioDatabase.getInstance().database.rawQuery("SELECT * FROM users", null).use { cur ->
            try {
                while (cur.moveToNext()) {
                    try {
                        l.add(readUser(cur))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ObrolioDatabase.destroyInstance()
            }
        }
        return l
    }

    private fun readUser(cur: Cursor): UserRecord {
        val user = UserRecord().apply {
            // The column named "p" fills accessToken and "n" fills password. A missing column
            // gives index -1, so that row throws and is skipped.
            userId = cur.getString(cur.getColumnIndex("userId"))
            userName = CryptoUtils.decrypt(cur.getString(cur.getColumnIndex("userName")))
            accessToken = CryptoUtils.decrypt(cur.getString(cur.getColumnIndex("p")))
            password = CryptoUtils.decrypt(cur.getString(cur.getColumnIndex("n")))
            userJson = CryptoUtils.decrypt(cur.getString(cur.getColumnIndex("agUser")))
            displayName = CryptoUtils.decrypt(cur.getString(cur.getColumnIndex("ssoUser")))
        }
        return user
    }

    /**
     * On a read error, the rows read so far are still returned and the database instance is
     * destroyed. Application names come back decrypted by CryptoUtils.
     */
    private fun loadUserApplications(): MutableList<UserApplicationDao.UserApp> {
        val l = ArrayList<UserApplicationDao.UserApp>()
        ObrolioDatabase.getInstance().database.rawQuery("SELECT * FROM userApplications ", null).use { cur ->
            try {
                while (cur.moveToNext()) {
                    // Unlike loadUsers, one failing row here ends the whole loop.
                    l.add(readUserApplication(cur))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ObrolioDatabase.destroyInstance()
            }
        }
        return l
    }

    private fun readUserApplication(cur: Cursor): UserApplicationDao.UserApp {
        // userId and isApk are read as ints. The application name is decrypted with CryptoUtils.
        return UserApplicationDao.UserApp(cur.getInt(cur.getColumnIndex("userId")),
                CryptoUtils.decrypt(cur
                        .getString(cur.getColumnIndex("applicationName"))),
                cur.getInt(cur.getColumnIndex("isApk")))
    }

}
