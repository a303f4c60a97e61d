/*
 * OSRM route response reduced to its list of route summaries.
 */
package com.obrolio.entities

data class OSRMResult(
    var routes: List<OSRMResultRouteSummary>
)
