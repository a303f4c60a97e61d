/*
 * Holds one cell's ID, area code and signal value as mutable fields.
 */
package com.obrolio.android.cellidlocationservice;

public class CellEntry {
    public int cid;
    public int lac;
    public int signal;
}
