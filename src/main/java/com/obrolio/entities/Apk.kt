/*
 * Mutable APK record, where appStoreToUse defaults to the string undefined rather than null.
 */
package com.obrolio.entities

class Apk {
    var properties: Properties? = null
    var apkName: String? = null
    var applicationId: String? = null
    var obrolioAppInstaller: Boolean = false
    var obrolioApplicationId: String? = null
    var appStoreToUse: String? = "undefined"
}
