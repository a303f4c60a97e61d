/*
 * Simple XML mapping of a permission element whose text content is read into value.
 */
package com.obrolio.entities.xml;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "permission")
public class GnPermission {
    @Text
    private String value;

    public String getValue() {
        return value;
    }
}
