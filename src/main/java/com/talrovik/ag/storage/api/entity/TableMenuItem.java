/*
 * Abstract JSON-mapped base of table menu entries, holding the kind, label, name map and row
 * contexts. NON_NULL drops unset fields from the output, and subclasses add their own data. Each
 * field has a plain getter and setter that store the given object as it is.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * Base of the table menu entries; type names the concrete kind ("functionMenu", "exportMenu",
 * "importMenu").
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class TableMenuItem
{
    private String type;

    private String label;

    private Map<String, String> nameI18n;

    private List<String> rowContexts;

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public Map<String, String> getNameI18n()
    {
        return nameI18n;
    }

    public void setNameI18n(Map<String, String> nameI18n)
    {
        this.nameI18n = nameI18n;
    }

    public List<String> getRowContexts()
    {
        return rowContexts;
    }

    public void setRowContexts(List<String> rowContexts)
    {
        this.rowContexts = rowContexts;
    }

    /**
     * Does nothing in this base class; a subclass can override it to take a node string.
     */
    public void accept(final String node)
    {
    }
}
