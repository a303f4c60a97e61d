/*
 * Maps a "resources" XML root to a list of styles through Simple XML annotations, and finds a
 * style by exact name.
 */
package com.obrolio.entities;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "resources")
public class GnStyleResources {

    @ElementList(inline = true)
    private List<GnStyle> gnStyleList;

    public List<GnStyle> getGnStyleList() {
        return gnStyleList;
    }

    public GnStyle getGnStyleByName(String name) {
        if (gnStyleList == null)
            return null;

        // The first style whose name matches is returned, so a later duplicate is never reached;
        // no match gives null.
        for (GnStyle gnStyle : gnStyleList)
            if (gnStyle.getName().equals(name))
                return gnStyle;
        return null;
    }
}
