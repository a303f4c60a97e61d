/*
 * Ordered list of AccessPoint entries, used for both live scans and parsed text.
 */
package com.obrolio.android.wifilocationservice;

import java.util.ArrayList;

public class ScanResultList extends ArrayList<AccessPoint>{

	
}
