/*
 * Simple XML mapping of a requiredPermissions element whose permission children sit directly
 * inside it.
 */
package com.obrolio.entities.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "requiredPermissions")
public class GnPermissions {
    /**
     * This list is optional, so the getter can return null when the element has no permission
     * children.
     */
    @ElementList(inline = true, required = false)
    private List<GnPermission> gnPermissionList;

    public List<GnPermission> getGnPermissionList() {
        return this.gnPermissionList;
    }
}
