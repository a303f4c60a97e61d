/*
 * Enumerates the five values a change origin can take.
 */
package com.talrovik.ag.storage.couch.changelog;

public enum ChangeOrigin {
    BACKEND
    , LAUNCHER
    , PLUGIN
    , MIGRATION
    , NO_VALIDATION
}
