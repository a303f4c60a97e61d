/*
 * Binds the tableMenus element, a wrapped list of tableMenuGroup children, and converts it to
 * TableMenus by converting each group with the shared configuration and copying its groupName onto
 * the result.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.TableMenuGroup;
import com.talrovik.ag.storage.api.entity.TableMenus;
import com.talrovik.ag.storage.couch.service.generation.GenerationConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "tableMenus")
public class TableMenusType {
	
	/**
	 * inline = false means the groups sit inside a tableMenuGroups wrapper element; when that
	 * element is absent the list stays empty.
	 */
	@ElementList(entry = "tableMenuGroup", name = "tableMenuGroups", type = TableMenuGroupType.class, empty = false, required = false, inline = false)
    private List<TableMenuGroupType> tableMenuItemGroups = new ArrayList<>();
	
	public TableMenus toTableMenus(GenerationConfiguration configuration) {
		TableMenus tableMenus = new TableMenus();
		for (TableMenuGroupType source : getTableMenuItemGroups()) {
			TableMenuGroup tableMenuGroup = source.toTableMenuGroup(configuration);
			// toTableMenuGroup does not set the name, so it is copied here; without this line the
			// groups would carry no name from the XML.
			tableMenuGroup.setGroupName(source.getGroupName());
			tableMenus.getTableMenuGroups().add(tableMenuGroup);
		}
		return tableMenus;
	}
	
	public List<TableMenuGroupType> getTableMenuItemGroups() {
		return tableMenuItemGroups;
	}

	public void setTableMenuItemGroups(List<TableMenuGroupType> tableMenuItemGroups) {
		this.tableMenuItemGroups = tableMenuItemGroups;
	}
}
