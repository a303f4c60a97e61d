package com.obrolio.storage.database2

import com.obrolio.storage.GnValue

/**
 * Represents a persistent variable retrieved from the database.
 */
data class PersistentVariable(
    val id: String,
    val appId: String,
    val type: String,
    val defaultValue: GnValue?,
    val value: GnValue?
)
