/*
 * One queued message for ToastManager: id text, display text, duration.
 */
package com.obrolio.logging

data class GnToastData(
    var textId: CharSequence,
    var text: CharSequence,
    var duration: Int
)
