/*
 * Binds one table element of a role, with an optional id and optional create, read, update and
 * delete flags. The flags are stored as nullable Boolean so an absent attribute stays null, and
 * each isX getter turns null into false: create absent gives isCreate() false, create="true" gives
 * true.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RoleTableType {

	@Attribute(name = "id", required = false)
	protected String id;

	@Attribute(name = "create", required = false)
	protected Boolean create;

	@Attribute(name = "read", required = false)
	protected Boolean read;

	@Attribute(name = "update", required = false)
	protected Boolean update;

	@Attribute(name = "delete", required = false)
	protected Boolean delete;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public boolean isCreate() {
		return Boolean.TRUE.equals(create);
	}

	public void setCreate(boolean create) {
		this.create = create;
	}

	public boolean isRead() {
		return Boolean.TRUE.equals(read);
	}

	public void setRead(boolean value) {
		this.read = value;
	}

	public boolean isUpdate() {
		return Boolean.TRUE.equals(update);
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public boolean isDelete() {
		return Boolean.TRUE.equals(delete);
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

}
