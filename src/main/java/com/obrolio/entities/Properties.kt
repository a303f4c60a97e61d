/*
 * Build metadata bean with version strings, SDK levels defaulting to 0, and a commit hash.
 */
package com.obrolio.entities

class Properties {
    var version: String? = null
    var versionCode: String? = null
    var targetSdk: Int = 0
    var buildDateTime: String? = null
    var environment: String? = null
    var gitCommitHash: String? = null
    var minSdk: Int = 0
}
