package com.obrolio.utils;

import com.talrovik.ag.storage.api.entity.Action;
import com.talrovik.ag.storage.api.entity.AgUser;
import com.talrovik.ag.storage.api.entity.EntryAcl;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.couch.service.generation.ArchiveReader;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RolePlatform;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleTableType;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.RoleType;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.storage2.AppFiles;
import com.obrolio.storage.StorageManager;

import java.util.EnumSet;
import java.util.List;

/**
 * Decides whether the user's table ACLs satisfy at least one launcher role from the app's
 * configuration.xml.
 */
public class AccessChecker {

	// DANGER the results are tri-state, considering number of roles, acls etc.
	// null 					---> no results yet
	// Boolean.FALSE    		---> definitely not allowed
	// Boolean.TRUE 			---> definitely allowed, possibly successful
	public static boolean isAccessAllowed(AgUser user) {
		return isAccessAllowed(user, null);
	}

	/**
	 * With a table id only the user's ACLs of the app on that table count: none on it denies access,
	 * and the roles' demands on other tables find no ACL, so they are skipped.
	 */
	public static boolean isAccessAllowed(AgUser user, String tableId) {
		Boolean result = null;

		try {
			if (!AppFiles.INSTANCE.getDatabaseFolder().child("configuration.xml")
					.exists()) {
				// Apps without configuration.xml are not restricted.
				return true;
			}

			String appId = ObrolioLauncherApplication.getInstance()
					.getCurrentApp().getAppId();

			List<EntryAcl> acls = user.getEntryAclsByAppId(appId);
			if (tableId != null) {
				acls.removeIf(acl -> !tableId.equals(acl.getTableId()));
				if (acls.isEmpty()) {
					return false;
				}
			}

			ArchiveReader archiveReader = new ArchiveReader();

			List<RoleType> roles = archiveReader.loadRoles(AppFiles.INSTANCE.getDatabaseFolder().child(
					"configuration.xml"),
					RolePlatform.LAUNCHER);

			// Roles are defined but the user has no ACL for this app, so access is denied.
			if (roles != null && roles.size() > 0 && acls != null
					&& acls.size() == 0) {
				return false;
			}

			if (roles == null) {
				return true;
			}

			// Each role starts as allowed and becomes FALSE if any matching ACL lacks a required
			// create, delete, read or update action, or no ACL matches a table it requires one on.
			// The first role still TRUE grants access.
			for (RoleType role : roles) {
				result = Boolean.TRUE;

				for (RoleTableType rtt : role.getTables()) {

					Table table = StorageManager.getInstance().getTable(rtt.getId());

					// Tables unknown to storage are skipped. A table with no ACL blocks a role that
					// requires any action on it, unless a table id limits the check to that table.
					if (table != null) {
						boolean aclFound = false;
						for (EntryAcl acl : acls) {

							EnumSet<Action> actions = acl.getActions();

							if (table.getId().equals(acl.getTableId())) {
								aclFound = true;

								if (rtt.isCreate()
										&& !actions
												.contains(Action.CREATE)) {
									result = Boolean.FALSE;
								}
								if (rtt.isDelete()
										&& !actions
												.contains(Action.DELETE)) {
									result = Boolean.FALSE;
								}

								if (rtt.isRead()
										&& !actions.contains(Action.READ)) {
									result = Boolean.FALSE;
								}

								if (rtt.isUpdate()
										&& !actions
												.contains(Action.UPDATE)) {
									result = Boolean.FALSE;
								}
							}
						}
						if (!aclFound && tableId == null
								&& (rtt.isCreate() || rtt.isDelete() || rtt.isRead() || rtt.isUpdate())) {
							result = Boolean.FALSE;
						}
					}
				}

				if (result) {
					return true;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		// Still null only when the role list was empty, which allows access.
		if (result == null) {
			result = Boolean.TRUE;
		}

		return result.booleanValue();
	}
	
	
	
}
