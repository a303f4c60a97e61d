/*
 * Declares no members; MifareCardReader holds a field of this type set to null.
 */
package com.obrolio.android.ndef.mifare;

public interface Marker {
}
