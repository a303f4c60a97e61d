/*
 * Receives callbacks when an update APK starts downloading or installing.
 */
package com.obrolio.utils.update

interface UpdateStatesListener {
    fun onDownloadStart()
    fun onInstallStart()
}
