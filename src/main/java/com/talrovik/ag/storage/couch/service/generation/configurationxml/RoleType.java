/*
 * Binds one role element: optional id, name and platform attributes plus inline table children,
 * each describing the role's create, read, update and delete flags for one table. No conversion
 * method is declared here; the getters expose the parsed values directly.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RoleType {

	@Attribute(name = "id", required = false)
	protected String id;

	@Attribute(name = "name", required = false)
	protected String name;

	@Attribute(name = "platform", required = false)
	protected RolePlatform platform;

	/**
	 * Optional and without an initializer, so getTables() returns null when the role has no table
	 * children.
	 */
	@ElementList(entry = "table", inline = true, empty = false, required = false)
	protected List<RoleTableType> tables;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public RolePlatform getPlatform() {
		return platform;
	}

	public void setPlatform(RolePlatform value) {
		this.platform = value;
	}

	public List<RoleTableType> getTables() {
		return tables;
	}

	public void setTables(List<RoleTableType> tables) {
		this.tables = tables;
	}
}
