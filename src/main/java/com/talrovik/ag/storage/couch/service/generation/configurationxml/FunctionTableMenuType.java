/*
 * XML binding for a function menu element that names a plugin function, converted into a
 * FunctionTableMenuItem carrying the function name and plugin id.
 */
package com.talrovik.ag.storage.couch.service.generation.configurationxml;

import com.talrovik.ag.storage.api.entity.FunctionTableMenuItem;
import com.talrovik.ag.storage.api.entity.TableMenuItem;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = FunctionTableMenuType.SUB_TYPE)
public class FunctionTableMenuType extends TableMenuType {

    public static final String SUB_TYPE = "functionMenu";

    /**
     * Both attributes are required, so parsing fails when either is absent.
     */
    @Attribute(name = "function", required = true)
    private String function;

    @Attribute(name = "pluginId", required = true)
    private String pluginId;

    /**
     * Sets the value of the function property.
     */
    public void setFunction(String value) {
        this.function = value;
    }

    /**
     * name of plugin function
     */
    public String getFunction() {
        return this.function;
    }

    /**
     * @see TableMenuType#createTableMenuItem()
     */
    @Override
    protected TableMenuItem createTableMenuItem() {
        // Unlike the data menu types, no base type data is copied here; only the function and
        // plugin id are set.
        FunctionTableMenuItem target = new FunctionTableMenuItem();

        target.setFunction(getFunction());

        target.setPluginId(getPluginId());

        return target;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    @Override
    public String getSubType() {
        // Matches the @Root element name functionMenu.
        return SUB_TYPE;
    }

}
