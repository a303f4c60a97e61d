/*
 * Two sources for a tag identifier, named TAGID and EMBEDDED.
 */
package com.obrolio.android.nfcservice.feedback;

public enum TagIdSource {
    TAGID,
    EMBEDDED
}
