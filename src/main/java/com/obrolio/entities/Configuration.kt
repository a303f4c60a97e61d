/*
 * Mutable settings bean in which Jackson maps four dotted JSON keys onto fields through
 * JsonProperty, while the four server fields bind by their own names.
 */
package com.obrolio.entities

import com.fasterxml.jackson.annotation.JsonProperty

class Configuration {
    @JsonProperty("apkRepo.url")
    var apkRepoUrl: String? = null
    @JsonProperty("apkRepo.appStoreToUse")
    var apkRepoAppStoreToUse: String? = null
    @JsonProperty("default.sort.column")
    var defaultSortColumn: String? = null
    @JsonProperty("default.sort.order")
    var defaultSortOrder: String? = null
    var nominatimServer: String? = null
    var nominatimFallbackServer: String? = null
    var tileServer: String? = null
    var osrmServer: String? = null
}
