package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UserAppSettings extends DbDocument implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** Map of user table settings */
    private Map<String, UserTableSettings> tableSettings = new HashMap<String, UserTableSettings>();

    public Map<String, UserTableSettings> getTableSettings()
    {
        return tableSettings;
    }

    public void setTableSettings(Map<String, UserTableSettings> tableSettings)
    {
        this.tableSettings = tableSettings;
    }

    /**
     * Check if there are any set custom setting and return accordingly.
     *
     * @return true if there are no custom settings set for user table settings.
     */
    @JsonIgnore
    public boolean isEmpty()
    {
        // True when the map is null or empty, or when every entry has no custom setting.
        boolean empty = true;
        if (tableSettings != null && !tableSettings.isEmpty())
        {
            for (UserTableSettings value : tableSettings.values())
            {
                // A null value in the map throws NullPointerException here.
                if (!value.isEmpty())
                {
                    empty = false;
                    break;
                }
            }
        }
        return empty;
    }
}
