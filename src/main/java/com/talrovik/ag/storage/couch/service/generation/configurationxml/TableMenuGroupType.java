/*
 * Binds a tableMenuGroup element that mixes exportMenu, importMenu and functionMenu children into
 * one list of TableMenuType and converts them to a TableMenuGroup. Each child converts itself
 * through toTableMenuItem with the shared GenerationConfiguration; the group name is not set here
 * but by TableMenusType after the call.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuGroup;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root(name = "tableMenuGroup")
public class TableMenuGroupType {

	/**
	 * The union maps each element name to its subtype, so all three kinds land inline in the
	 * single tableMenus list; each kind is optional.
	 */
	@ElementListUnion({
			@ElementList(entry = "exportMenu", inline = true, type = ExportTableMenuType.class, empty = false, required = false),
			@ElementList(entry = "importMenu", inline = true, type = ImportTableMenuType.class, empty = false, required = false),
			@ElementList(entry = "functionMenu", inline = true, type = FunctionTableMenuType.class, empty = false, required = false) })
	protected TableMenuTypeList tableMenus = new TableMenuTypeList();

	@Attribute(name = "groupName", required = true)
	private String groupName;

	/**
	 * Items are appended in the list's order, one per menu; an empty list gives a group with no
	 * items.
	 */
	public TableMenuGroup toTableMenuGroup(GenerationConfiguration configuration) {
		TableMenuGroup tableMenuGroup = new TableMenuGroup();
		for (TableMenuType source : tableMenus) {
			TableMenuItem tableMenuItem = source.toTableMenuItem(configuration);
			tableMenuGroup.getTableMenuItems().add(tableMenuItem);
		}
		return tableMenuGroup;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<TableMenuType> getTableMenus() {
		return tableMenus;
	}

	public void setTableMenus(TableMenuTypeList tableMenus) {
		this.tableMenus = tableMenus;
	}

	/**
	 * Named concrete list type used as the declared type of the union field.
	 */
	public static class TableMenuTypeList extends ArrayList<TableMenuType> {
	}
}
