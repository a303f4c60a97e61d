/*
 * Maintains the userApplications table, where each row links a user id to an application name
 * stored only in encoded form, plus an isApk flag. Writes go through saveApplication, which
 * updates the row when hasApplication finds one and inserts a new row otherwise. Lookups first
 * scan every row and decode each name with ApplicationNameCodec.decrypt. Only if that scan finds
 * nothing do they query by the freshly encoded name.
 */
package com.obrolio.storage.database2

import android.content.ContentValues
import android.database.Cursor
import com.obrolio.utils.crypto.ApplicationNameCodec

/**
 * Stores which applications each user has, keyed by user id and the encoded application name.
 * Every failure is printed and followed by ObrolioDatabase.destroyInstance(), so callers get a default
 * result instead of an exception.
 */
object UserApplicationDao {

    /**
     * Holds one decoded row: applicationId is the decrypted application name, and isApk is
     * compared with 1 to mark an APK entry.
     */
    data class UserApp(val userId: Int, val applicationId: String?, val isApk: Int)

    /**
     * A null applicationName fails the !! check and lands in the catch block, so nothing is
     * written and the database instance is dropped.
     */
    fun saveApplication(userId: String, applicationName: String?, isApk: Int) {
        try {

            val encodedApplicationName = ApplicationNameCodec.encrypt(applicationName!!)
            val contentValues = ContentValues().apply {
                put("userId", userId)
                put("applicationName", encodedApplicationName)
                put("isApk", isApk)

            }


            if(hasApplication(userId,applicationName)) {
                // Updates by the exact applicationName text that the matching row holds, found by
                // decoding each row. If no row is found, it falls back to the freshly encoded
                // name.
                val storedApplicationName = storedApplicationName(userId, applicationName) ?: encodedApplicationName
                ObrolioDatabase.getInstance().getDatabase().update("userApplications", contentValues, "userId = ? AND applicationName = ?", arrayOf(userId, storedApplicationName))
            }
            else {
                ObrolioDatabase.getInstance().getDatabase().insert(
                    "userApplications",
                    null,
                    contentValues
                )
            }

        } catch (e: Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }

    }


    /**
     * Returns true as soon as the decoded scan matches. Otherwise it queries by the encoded name
     * and returns whether any row came back, or false after a failure.
     */
    fun hasApplication(userId : String, applicationName: String?): Boolean {

        var containsUserApp = false

        try {

            if(containsUserApp(userId, applicationName))
                return true

            val application = ObrolioDatabase.getInstance().getDatabase().rawQuery(
                """SELECT 
                            * 
                        FROM userApplications 
                        WHERE userId = ? AND 
                            applicationName = ?""".trimMargin(), arrayOf(userId, ApplicationNameCodec.encrypt(applicationName!!))
            )

            if(application != null) {

                containsUserApp = (application.getCount() > 0)

                application.close()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }

        return containsUserApp
    }


    /**
     * Matches any user's row that is marked isApk for this application, first by the decoded scan
     * and then by the encoded name.
     */
    fun hasApk(appId: String): Boolean {

        var containsApk = false

        try {

            if(containsApk(appId))
                return true

            val application = ObrolioDatabase.getInstance().getDatabase().rawQuery(
                """SELECT 
                            * 
                        FROM userApplications 
                        WHERE 
                            isApk = '1' AND 
                            applicationName = ?""".trimMargin(), arrayOf(ApplicationNameCodec.encrypt(appId))
            )

            if(application != null) {

                containsApk = (application.getCount() > 0)

                application.close()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }

        return containsApk
    }


    private fun readUserApp(cursor: Cursor): UserApp {
        return UserApp(
            userId = cursor.getInt(cursor.getColumnIndex("userId")),
            applicationId = ApplicationNameCodec.decrypt(cursor.getString(cursor.getColumnIndex("applicationName"))),
            isApk = cursor.getInt(cursor.getColumnIndex("isApk"))
        )
    }

    /**
     * Scans every row and compares the decoded application name.
     */
    private fun containsApk(applicationId: String): Boolean {

        // The query runs outside the try, so a failure here propagates to the caller, where hasApk
        // catches it.
        val cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM userApplications", null)

        var result = false

        try {
            while (cursor.moveToNext()) {

                val userApp = readUserApp(cursor)

                // result is overwritten on each row and the loop breaks at the first match, so it
                // is true only if some row matched. An empty table leaves it false.
                result = (userApp.isApk == 1 && userApp.applicationId == applicationId )

                if (result)
                    break
            }

        }
        catch (e : Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }
        finally {
            cursor.close()
        }

        return result
    }

    /**
     * Returns the stored applicationName value of the row matching the user id and decoded name.
     */
    private fun storedApplicationName(userId: String, applicationId: String): String? {

        // There is no catch here, so a failure propagates to saveApplication and is handled by its
        // catch. This includes a NumberFormatException from a non-numeric userId.
        val cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM userApplications", null)

        try {
            while (cursor.moveToNext()) {

                val userApp = readUserApp(cursor)

                // The stored userId is read with getInt and the argument is parsed with toInt, so
                // the two are compared as numbers.
                if ((userApp.userId == userId.toInt()) && (userApp.applicationId == applicationId))
                    // Returns the raw encoded column text rather than the decoded name, so the
                    // caller can use it in the UPDATE WHERE clause.
                    return cursor.getString(cursor.getColumnIndex("applicationName"))
            }
        }
        finally {
            cursor.close()
        }

        return null
    }

    /**
     * Scans every row and compares the user id and the decoded application name.
     */
    private fun containsUserApp(userId: String, applicationId: String?): Boolean {

        val cursor = ObrolioDatabase.getInstance().getDatabase().rawQuery("SELECT * FROM userApplications", null)

        var result = false

        try {
            while (cursor.moveToNext()) {

                val userApp = readUserApp(cursor)

                // A userId that is not a number makes toInt throw. The catch then prints the trace
                // and drops the database instance, and the method returns false.
                result = ((userApp.userId == userId.toInt()) && (userApp.applicationId == applicationId ))

                if (result)
                    break
            }

        }
        catch (e : Exception) {
            e.printStackTrace()
            ObrolioDatabase.destroyInstance()
        }
        finally {
            cursor.close()
        }

        return result
    }

}
