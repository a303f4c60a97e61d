/*
 * Lists the feedback kinds: none, a vibration or a sound.
 */
package com.obrolio.android.nfcservice.feedback;

public enum FeedbackType {
    NONE,
    VIBRATE,
    SOUND
}
