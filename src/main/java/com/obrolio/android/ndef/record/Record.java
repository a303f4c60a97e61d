package com.obrolio.android.ndef.record;

/**
 * A parsed NDEF record; see NdefTools.parseRecords for the types it is parsed into.
 */
public abstract class Record {
}
