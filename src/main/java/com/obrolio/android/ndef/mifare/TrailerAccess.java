package com.obrolio.android.ndef.mifare;

/**
 * Access rules of a sector trailer, read from the trailer's own access bits (block 3) like a data block's.
 */
public class TrailerAccess extends AccessCondition {
}
