/*
 * Simple XML binding in which the element's text is the pattern and the optional errorMessage
 * attribute names its message. Either one stays null when absent.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * Regular expression a text value must match, with the resource id of its error message.
 */
@Root(strict = false)
public class PatternFormat {

    @Text(required = false)
    protected String value;

    @Attribute(name = "errorMessage", required = false)
    protected String errorMessage;

    public String getValue() {
        return value;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

}
