package com.talrovik.ag.storage.api.entity;

import com.talrovik.ag.storage.couch.service.generation.configurationxml.UserSynchronizationType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aggregate user implementation
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AgUser extends AbstractAgDocument implements Serializable, Cloneable {

	public static final String TYPE = "user";
	private static final long serialVersionUID = 1L;

	/**
	 * Acls are matched by table id; lookups return the first acl found for a table.
	 */
	private Set<EntryAcl> entryAcls = new HashSet<>();
	private Set<ColumnAcl> columnAcls = new HashSet<>();
	private Map<String, UserAppSettings> appSettings = new HashMap<>();
	private UserLocationData userLocation;

	private boolean developer;
	private String lastUserIp;

	private String userId;
	private String userName;
	private String company;

	public AgUser() {
		// empty constructor
	}

	public AgUser(String userId, String company, String userName) {
		this.userId = userId;
		this.company = company;
		this.userName = userName;
	}

	/**
	 * Gets user id
	 * 
	 * @return User id
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Set aggregate id
	 * 
	 * @param userId
	 *            Aggregate user id
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Gets user name
	 * 
	 * @return User name
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * Set user name
	 * 
	 * @param userName
	 *            User name
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Gets user's last ip address
	 *
	 * @return ip address
	 */
	@JsonIgnore
	public String getLastUserIp() {
		return lastUserIp;
	}

	/**
	 * Sets user's last ip address
	 *
	 * @param ipAddress
	 *            ip address
	 */
	@JsonIgnore
	public void setLastUserIp(String ipAddress) {
		this.lastUserIp = ipAddress;
	}

	/**
	 * Gets company for the user
	 * 
	 * @return aggregate company of the user
	 */
	public String getCompany() {
		return company;
	}

	/**
	 * Sets the aggregate company for the user
	 * 
	 * @param company
	 *            user company
	 */
	public void setCompany(String company) {
		this.company = company;
	}

	/**
	 * Gets user entry acls
	 * @return user entry acls
	 */
	public Set<EntryAcl> getEntryAcls() {
		return entryAcls;
	}

	/**
	 * Sets user entry acls
	 * @param entryAcls user entry acls
	 */
	public void setEntryAcls(Set<EntryAcl> entryAcls) {
		this.entryAcls = entryAcls;
	}

	/**
	 * Gets user column permissions
	 * @return user columns permissions
	 */
	public Set<ColumnAcl> getColumnAcls() {
		return columnAcls;
	}

	/**
	 * Sets user column permissions
	 * @param columnAcls user column permissions
	 */
	public void setColumnAcls(Set<ColumnAcl> columnAcls) {
		this.columnAcls = columnAcls;
	}

	/**
	 * Indicates whether user is a developer and has access to developer related features
	 * 
	 * @return true if the user is a developer and has access to developer module, otherwise - false.
	 */
	public boolean isDeveloper() {
		return developer;
	}

	/**
	 * Marks the {@link AgUser} developer mode
	 * 
	 * @param developer
	 *            true if the user has access to developer module, otherwise - false.
	 */
	public void setDeveloper(boolean developer) {
		this.developer = developer;
	}

	/**
	 * Returns user app settings map.
	 *
	 * @return user app settings map
	 */
	public Map<String, UserAppSettings> getAppSettings() {
		return appSettings;
	}

	/**
	 * Sets user app settings map.
	 *
	 * @param appSettings
	 *            user app settings
	 */
	public void setAppSettings(final Map<String, UserAppSettings> appSettings) {
		this.appSettings = appSettings;
	}

	/**
	 * Returns {@link EntryAcl} by aggregate table id
	 * 
	 * @param tableId
	 *            Aggregate table id
	 * @return Entry acl by aggregate table id
	 */
	public EntryAcl getEntryAclByTableId(final String tableId) {
		for (EntryAcl acl : entryAcls) {
			if (tableId.equals(acl.getTableId())) {
				return acl;
			}
		}

		return null;
	}

	/**
	 * Returns {@link List} of {@link EntryAcl} specified for plugin
	 * 
	 * @param appId
	 *            plugin id
	 * @return list of acls by plugin id
	 */
	public List<EntryAcl> getEntryAclsByAppId(final String appId) {
		List<EntryAcl> list = new ArrayList<>();
		for (EntryAcl acl : entryAcls) {
			if (appId.equals(acl.getAppId())) {
				list.add(acl);
			}
		}
		return list;
	}

	/**
	 * Merges list of {@link EntryAcl}
	 * 
	 * @param mergeEntryAcls
	 *            list of {@link EntryAcl} to merge into this user's acls
	 */
	public void mergeAcls(final Collection<EntryAcl> mergeEntryAcls) {
		for (EntryAcl mergeAcl : mergeEntryAcls) {
			// found aggregate destination
			EntryAcl destAcl = getEntryAclByTableId(mergeAcl.getTableId());
			if (destAcl == null) {
				// just add to this user
				entryAcls.add(mergeAcl);
				continue;
			}

			// merge needs
			mergeAcls(destAcl, mergeAcl);
		}
	}

	/**
	 * Mutates the destination acl's sets in place; nothing is ever removed.
	 */
	private void mergeAcls(final EntryAcl destAcl, final EntryAcl acl) {
		destAcl.getActions().addAll(acl.getActions());
		destAcl.getDeniedEntryIds().addAll(acl.getDeniedEntryIds());
	}

	/**
	 * Indicates whether the {@link AgUser} has Entry acl to create an entry in the provided {@link Table}
	 * 
	 * @param table
	 *            A table
	 * @return true in case the user has create action rights
	 */
	public boolean hasCreateEntryAccess(final Table table) {

		UserSynchronizationType sso = table.getSsoUserSynchronization();

		// Tables with SSO user synchronization never allow creating entries, not even for
		// developers.
		if (sso != null) {
			return false;
		}

		// developers and users belonging to hidden or default menu have access to anything
		if (isDeveloper() || table.isHidden() || table.getAppId() == null) {
			return true;
		}

		for (EntryAcl acl : entryAcls) {
			if (table.getId().equals(acl.getTableId())) {
				return acl.getActions().contains(Action.CREATE);
			}
		}

		return false;
	}

	/**
	 * Indicates whether the {@link AgUser} has Entry acl to access an entry in the provided {@link Table}
	 * 
	 * @param action
	 *            the action to perform
	 * @param table
	 *            A table
	 * @param data
	 *            Entry to check
	 * @return true if entry access is allowed, otherwise - false
	 */
	public boolean hasAccessToEntry(final Action action, final Table table, final Map<String, Object> data) {

		boolean granted = false;

		UserSynchronizationType sso = table.getSsoUserSynchronization();

		// SSO checks run before the developer bypass, so they also apply to developers.
		if (sso != null) {
			if (action == Action.CREATE) {
				return false;
			}
			// Deleting an SSO-synchronized entry is refused while its active flag is TRUE.
			if (action == Action.DELETE && Boolean.TRUE.equals(data.get(table.getSsoUserSynchronization().getActive()))) {
				return false;
			}
		}

		// developers have access to anything
		if (isDeveloper()) {
			return true;
		}

		// Non-main users see only entries whose "$createdBy" equals their user id; this runs
		// before the hidden-table bypass.
		if ((table.getAccessType() == TableAccessType.SUBUSERS_OWN) && (!isMainUser())) {
			// Subordinate users have only access to own entries

			if (!getUserId().equals(data.get("$createdBy"))) {
				return false;
			}
		}

		// users belonging to hidden or default menu have access to anything
		if (table.isHidden()) {
			return true;
		}

		// CREATE on a non-hidden table must be checked with hasCreateEntryAccess instead.
		if (action == Action.CREATE) {
			throw new IllegalArgumentException("cannot check access for CREATE action");
		}

		if (table.getAppId() == null) {
			// Default menu allowed always
			return true;
		}

		// check the table acls for plugin acl id
		for (EntryAcl acl : entryAcls) {
			// Only the first acl for the table is considered; the loop stops after it.
			if (!acl.getTableId().equals(table.getId())) {
				continue;
			}

			// if has no actions - denied
			if (acl.getActions().contains(action) && !acl.getDeniedEntryIds().contains(data.get("_id"))) {
				granted = true;
			}
			break;
		}

		return granted;
	}

	/**
	 * Indicates whether {@link AgUser} has acl for provided action in specified {@link Table}
	 * 
	 * @param action
	 *            Entry action
	 * @param table
	 *            Entry table
	 * @return true if all conditions met, otherwise - false
	 */
	public boolean hasAccessToTable(final Action action, final Table table) {
		// developers have access to anything
		if (isDeveloper()) {
			return true;
		}

		// users belonging to hidden or default menu have access to anything
		if (table.isHidden()) {
			return true;
		}

		if (table.getAppId() == null) {
			// Default menu allowed always
			return true;
		}

		// create & delete not checkable
		if (action == Action.DELETE || action == Action.CREATE) {
			return false;
		}

		// check the table acls for plugin acl id
		for (EntryAcl acl : entryAcls) {
			if (table.getId().equals(acl.getTableId())) {
				// Only READ is tested here, whatever action was passed.
				return acl.getActions().contains(Action.READ);
			}
		}

		return false;
	}

	/**
	 * Indicates whether {@link AgUser} has any of CRUD actions in specified {@link Table}
	 * 
	 * @param action
	 *            Entry action
	 * @param table
	 *            Entry table
	 * @return true if all conditions met, otherwise - false
	 */
	public boolean hasCRUDAccessToTable(final Action action, final Table table) {
		// developers have access to anything
		if (isDeveloper()) {
			return true;
		}

		// users belonging to hidden or default menu have access to anything
		if (table.isHidden()) {
			return true;
		}

		if (table.getAppId() == null) {
			// Default menu allowed always
			return true;
		}

		// check the table acls for plugin acl id
		for (EntryAcl acl : entryAcls) {
			if (table.getId().equals(acl.getTableId())) {
				return acl.getActions().contains(action);
			}
		}

		return false;
	}

	/**
	 * Indicates whether user has rights to work with a certain plugin
	 * 
	 * @param plugin
	 *            Plugin to check
	 * @return true if user has rights to work with plugin. Otherwise - false
	 */
	public boolean hasCRUDAccessToPlugin(final Plugin plugin) {
		// Allowed only if user has same company as plugin
		return getCompany().equals(plugin.getCompany());
	}

	/**
	 * Indicates whether {@link AgUser} has any of {@link ColumnAction} actions in specified {@link Table}
	 * 
	 * @param action
	 *            Column acl action
	 * @param table
	 *            Entry action
	 * @param columnName
	 *            Column name
	 *
	 * @return true if all conditions met, otherwise - false
	 */
	public boolean hasAccessToColumn(final ColumnAction action, final Table table, String columnName) {
		// developers have access to anything
		if (isDeveloper()) {
			return true;
		}

		// users belonging to hidden or default menu have access to anything
		if (table.isHidden()) {
			return true;
		}

		if (table.getAppId() == null) {
			// Default menu allowed always
			return true;
		}

		// check the table acls for plugin acl id
		for (ColumnAcl acl : columnAcls) {
			if (table.getId().equals(acl.getTableId())) {
				// Columns without an entry in the acl map are allowed.
				EnumSet<ColumnAction> actions = acl.getActions().get(columnName);
				if (actions != null) {
					return actions.contains(action);
				} else {
					return true;
				}
			}
		}

		// With no column acl for the table, access is granted by default.
		return true;
	}

	@Override
	public String toString() {

		final StringBuffer sb = new StringBuffer("AgUser{");
		sb.append("id='").append(getId()).append('\'');
		sb.append(", revision='").append(getRevision()).append('\'');
		sb.append(", userId='").append(userId).append('\'');
		sb.append(", company='").append(company).append('\'');
		sb.append(", entryAcls=").append(entryAcls);
		sb.append(", columnAcls=").append(columnAcls);
		sb.append(", userName='").append(userName).append('\'');
		sb.append(", developer='").append(developer).append('\'');
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Describes whether the user is main one. This is established by comparing "mainUser" + {user.id} with the
	 * company. If they are the same, returns true.
	 *
	 * @return true if main user, otherwise - false
	 */
	public boolean isMainUser() {
		// Example: user id "42" is main user only when company equals "mainUser42".
		return ("mainUser" + getUserId()).equals(getCompany());
	}

	/**
	 * Copies the user through a JSON round trip; properties ignored by JSON are not copied
	 */
	@Override
	public AgUser clone() {
		// Fields marked JsonIgnore, such as lastUserIp, are lost in the copy.
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.readValue(mapper.writeValueAsString(this), getClass());
		} catch (IOException e) {
			throw new IllegalStateException("User object can't be ", e);
		}
	}

	public UserLocationData getUserLocation() {
		return userLocation;
	}

	public void setUserLocation(UserLocationData userLocation) {
		this.userLocation = userLocation;
	}

	@Override
	public String getType() {
		return TYPE;
	}
}
