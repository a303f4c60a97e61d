package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class UserTableSettings extends DbDocument implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Null means the user set no limit; isEmpty depends on this.
     */
    private Integer maxRowsLimit;

    /**
     * @return the maxRowsLimit
     */
    public Integer getMaxRowsLimit()
    {
        return maxRowsLimit;
    }

    /**
     * @param maxRowsLimit the maxRowsLimit to set
     */
    public void setMaxRowsLimit(Integer maxRowsLimit)
    {
        this.maxRowsLimit = maxRowsLimit;
    }

    /**
     * Check if there are any set custom setting and return accordingly.
     *
     * @return true if there are no custom settings set for user table.
     */
    @JsonIgnore
    public boolean isEmpty()
    {
        // The row limit is the only setting counted, so it alone decides emptiness.
        return maxRowsLimit == null;
    }

}
