/*
 * The list type that polls dispatch and the static helpers parse and compare.
 */
package com.obrolio.android.cellidlocationservice;

import java.util.ArrayList;

public class CellInfoList extends ArrayList<CellEntry> {
}
