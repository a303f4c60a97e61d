/*
 * Creates the userApplications table and migrates older schemas to the current one. upgradeAll
 * walks the step table from the stored version upward. Each step delegates down its chain of
 * earlier steps before doing its own work. Only the step for version 9 changes the schema, adding
 * the isApk column. A table made by createUserApplicationsTable already has isApk, so a new
 * database needs no upgrade.
 */
package com.obrolio.storage.database2

import android.database.sqlite.SQLiteDatabase

object DatabaseSchema2 {
    /**
     * Run only from upgradeFromV9; the default of 0 fills isApk for rows already in the table.
     */
    private const val addIsApkSql = "ALTER TABLE userApplications ADD COLUMN isApk INTEGER NOT null default 0;"

    // Indexed by old version; the last entry is never reached by upgradeAll
    private val upgradeSteps = arrayOf(
        ::upgradeFromV0,
        ::upgradeFromV1,
        ::upgradeFromV2,
        ::upgradeFromV3,
        ::upgradeFromV4,
        ::upgradeFromV5,
        ::upgradeFromV6,
        ::upgradeFromV7,
        ::upgradeFromV8,
        ::upgradeFromV9,
        ::undefinedUpgrade
    )

    @JvmStatic
    fun createUserApplicationsTable(db: SQLiteDatabase) {
        db.execSQL("create table userApplications\n" +
                "                                                (userId INTEGER NOT NULL,\n" +
                "                                                applicationName text not NULL,\n" +
                "                                                isApk INTEGER NOT NULL DEFAULT 0);")
    }

    @JvmStatic
    fun upgradeAll(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The loop stops before lastIndex 10, so oldVersion 7 runs steps 7, 8 and 9, and an
        // oldVersion of 10 or more runs nothing. The ALTER still runs only once, because no step
        // calls upgradeFromV9.
        for (currentVersion in oldVersion until upgradeSteps.lastIndex) {
            upgradeSteps[currentVersion](db, oldVersion)
        }
    }

    private fun upgradeFromV0(db: SQLiteDatabase, oldVersion: Int) {
    }

    // Each step first runs all the earlier steps
    private fun upgradeFromV1(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV0(db, oldVersion)
    }

    private fun upgradeFromV2(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV1(db, oldVersion)
    }

    private fun upgradeFromV3(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV2(db, oldVersion)
    }

    private fun upgradeFromV4(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV3(db, oldVersion)
    }

    private fun upgradeFromV5(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV4(db, oldVersion)
    }

    private fun upgradeFromV6(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV5(db, oldVersion)
    }

    private fun upgradeFromV7(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV6(db, oldVersion)
    }

    private fun upgradeFromV8(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV7(db, oldVersion)
    }

    private fun upgradeFromV9(db: SQLiteDatabase, oldVersion: Int) {
        upgradeFromV8(db, oldVersion)
        // A failing ALTER, such as when isApk already exists, is printed and swallowed so the
        // upgrade goes on.
        try {
            db.execSQL(addIsApkSql)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun undefinedUpgrade(db: SQLiteDatabase, oldVersion: Int) {
        throw IllegalStateException("onUpgrade() with unknown oldVersion: $oldVersion")
    }
}
