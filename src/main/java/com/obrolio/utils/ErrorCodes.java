/*
 * Holds shared constants. A static map, filled once at class load, links message resource keys to
 * numeric error codes. String fields name a table id parameter, table, column and
 * configuration-set types, and a design document.
 */
package com.obrolio.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * For tracking error codes. 
 */
public class ErrorCodes {
	
	/**
	 * Public, non-final and mutable, so any code can add or replace entries. get returns null for
	 * a key that is not listed here.
	 */
	public static Map<String, Integer> messageCodes=new HashMap<String, Integer>();
	static 
	{
		messageCodes.put("@string/$msgBoxInvalidUserName",1001);		
		messageCodes.put("@string/$msgBoxDisabledUserException",1003);
		messageCodes.put("@string/$msgBoxLoginIoException",1004);
		messageCodes.put("@string/$msgBoxSerialImeiMissing",1005);
		messageCodes.put("@string/$msgBoxErrorReplicationPushDisabled",1006);
		messageCodes.put("@string/$msgBoxLoginPasswordExpired",1007);
		messageCodes.put("@string/$msgBoxAtLeastOneLogin",1008);
		messageCodes.put("@string/$msgBoxObrolioServersUnavailable",109);
		messageCodes.put("@string/$msgBoxMissingRole",1010);
		
		messageCodes.put("@string/$msgBoxLoginNoResponseServer",1011);
		
		messageCodes.put("@string/$msgBoxLoginBadUser",1012);
		messageCodes.put("@string/$msgBoxLoginBadUserSso",1013);		
		messageCodes.put("@string/$msgBoxNotActivatedUserException",1015);
		messageCodes.put("@string/$msgBoxAppNotEnabledForUser",1016);
			
	
	}	
	
	
	public static String tableIdParam="$tableId";
	
	
	//table and column types
	public static String couchDbTableType="CouchDbTable";
	/**
	 * Non-final like every field here, so these names can be reassigned at run time.
	 */
	public static String couchDbColumnType="CouchDbColumn";
	
	public static String configurationSetType="ConfigurationSet";

	// design document of the per-column unique views
	public static String UNIQUE_DESIGN_DOC="UniqueResult";
	
	
	
}
