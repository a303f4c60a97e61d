/*
 * Keeps only a route's distance, as a whole-number Long.
 */
package com.obrolio.entities

data class OSRMResultRouteSummary(
    var distance: Long
)
