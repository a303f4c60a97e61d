package com.talrovik.ag.storage.couch.service.generation.configurationxml.plugins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Transient;

/**
 * Jackson writes and reads the subtype under the "type" property; each name here must match the
 * SUB_TYPE constant of its class, or deserialization cannot pick the concrete type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = BasePluginType.PARAM_SUBTYPE)
@JsonSubTypes({@JsonSubTypes.Type(value = ScheduledPluginType.class, name = ScheduledPluginType.SUB_TYPE),
        @JsonSubTypes.Type(value = TriggeredPluginType.class, name = TriggeredPluginType.SUB_TYPE),
        @JsonSubTypes.Type(value = TriggeredMultiPluginType.class, name = TriggeredMultiPluginType.SUB_TYPE)})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BasePluginType
{
    /**
     * Plugin type parameter.
     */
    public static final String PARAM_SUBTYPE = "type";

    /**
     * Plugin identifier.
     */
    @Attribute(name = "id", required = false)
    protected String id;

    /**
     * Plugin class name; not required.
     */
    @Attribute(name = "className", required = false)
    protected String className;

    /**
     * Plugin arguments.
     */
    @ElementList(entry = "argument", inline = false, empty = false, required = false, name = "arguments")
    protected List<PluginArgument> arguments = new ArrayList<PluginArgument>();

    /**
     * Hidden attribute.
     */
    @Attribute(name = "hidden", required = false)
    private boolean hidden = false;

    /**
     * Disableable attribute.
     */
    @Attribute(name = "disableable", required = false)
    private boolean disableable = true;

    /**
     * Gets the value of the id property.
     */
    public String getId()
    {
        // May be null, because the attribute is optional and has no default.
        return id;
    }

    /**
     * Sets the value of the id property.
     */
    public void setId(String value)
    {
        this.id = value;
    }

    /**
     * Gets the value of the className property.
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * Sets the value of the className property.
     */
    public void setClassName(String className)
    {
        this.className = className;
    }

    /**
     * Gets arguments.
     */
    public List<PluginArgument> getArguments()
    {
        return arguments;
    }

    /**
     * Returns map of argument identifiers (key) and values.
     */
    public Map<String, String> getArgumentsMap()
    {
        // LinkedHashMap keeps arguments in list order; if two arguments share an id, the later
        // one's value replaces the earlier one while the key keeps its first position.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // An empty argument list yields an empty map; a null list set on the field would throw
        // here.
        for (PluginArgument argument : arguments)
        {
            map.put(argument.getId(), argument.getValue());
        }
        return map;
    }

    /**
     * Returns value of hidden attribute.
     */
    public boolean isHidden()
    {
        // Defaults to false when the attribute is absent.
        return hidden;
    }

    /**
     * Sets the hidden attribute. Default is {@code false}.
     */
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    /**
     * Returns value of the disableable attribute.
     */
    public boolean isDisableable()
    {
        // Defaults to true, so a plugin stays disableable unless the XML says otherwise.
        return disableable;
    }

    /**
     * Sets the disableable attribute. Default is {@code true}.
     */
    public void setDisableable(boolean disableable)
    {
        this.disableable = disableable;
    }

    /**
     * Returns sub-type name of the plugin configuration.
     */
    @Transient
    @JsonProperty(PARAM_SUBTYPE)
    public abstract String getSubType();

}
