/*
 * Maps one style element with Simple XML: the framework fills the private fields from the
 * element's attributes and items, and the getters hand them out unchanged.
 */
package com.obrolio.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.HashMap;

/**
 * One style of a styles file, read with its siblings by GnStyleResources: the style's name, the
 * name of the style it extends, and its items as attribute name to value, for example
 * &lt;item name="android:textColor"&gt;#000000&lt;/item&gt;.
 */
@Root(name = "style")
public class GnStyle {

    /**
     * Required, so reading fails for a style element without a name.
     */
    @Attribute(name = "name")
    private String name;

    @Attribute(name = "parent", required = false)
    private String parent;

    /**
     * Each item element becomes one entry, keyed by its name attribute, with the element's text as
     * the value. Inline means the items sit directly inside the style element with no wrapper; a
     * repeated item name keeps only one value.
     */
    @ElementMap(entry = "item", key = "name", attribute = true, inline = true, required = false)
    private HashMap<String, String> attributeValues;

    public String getName() {
        return name;
    }

    /**
     * Null when the style extends no other style.
     */
    public String getParent() {
        return parent;
    }

    /**
     * Null when the style has no items.
     */
    public HashMap<String, String> getAttributeValues() {
        return attributeValues;
    }
}
