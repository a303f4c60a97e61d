/*
 * Adds a function string and a plugin id to the fields inherited from TableMenuItem. Both start
 * null and are only stored and returned.
 */
package com.talrovik.ag.storage.api.entity;

public class FunctionTableMenuItem extends TableMenuItem {

    private String function;
    private String pluginId;

    public FunctionTableMenuItem() {
    }

    public void setFunction(final String function) {
        this.function = function;
    }

    public String getFunction() {
        return function;
    }
    
    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(final String pluginId) {
        this.pluginId = pluginId;
    }
}
