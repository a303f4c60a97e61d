/*
 * Simple XML binding of two optional child elements, fieldStart and fieldEnd, exposed through
 * getters; a missing element leaves its field null.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml.columns;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Period, given by its start and end fields, left out of a date time difference.
 */
@Root(strict = false)
public class ExcludePeriod {

    @Element(name = "fieldStart", required = false)
    protected String fieldStart;

    @Element(name = "fieldEnd", required = false)
    protected String fieldEnd;

    public String getFieldStart() {
        return fieldStart;
    }

    public String getFieldEnd() {
        return fieldEnd;
    }

}
