/*
 * Serializable holder for a user's work and home locations, plus a flag saying whether the two
 * differ. The flag and both locations are set independently: setting the flag neither requires nor
 * clears homeLocation.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Unknown JSON properties are skipped when reading, so extra keys in stored data do not make
 * deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLocationData implements Serializable, Cloneable
{

    /**
     * Fixed at 1; Java serialization needs the same value on both sides to read back a stored
     * instance.
     */
    private static final long serialVersionUID = 1L;

    private boolean residesInDifferentLocationToWork;

    private UserLocation workLocation;

    private UserLocation homeLocation;

    /**
     * @return the workLocation
     */
    public UserLocation getWorkLocation()
    {
        return workLocation;
    }

    /**
     * @param workLocation the workLocation to set
     */
    public void setWorkLocation(UserLocation workLocation)
    {
        this.workLocation = workLocation;
    }

    /**
     * @return the residesInDifferentLocationToWork
     */
    public boolean isResidesInDifferentLocationToWork()
    {
        return residesInDifferentLocationToWork;
    }

    /**
     * @param residesInDifferentLocationToWork the residesInDifferentLocationToWork to set
     */
    public void setResidesInDifferentLocationToWork(boolean residesInDifferentLocationToWork)
    {
        this.residesInDifferentLocationToWork = residesInDifferentLocationToWork;
    }

    /**
     * @return the homeLocation
     */
    public UserLocation getHomeLocation()
    {
        return homeLocation;
    }

    /**
     * @param homeLocation the homeLocation to set
     */
    public void setHomeLocation(UserLocation homeLocation)
    {
        this.homeLocation = homeLocation;
    }
}
