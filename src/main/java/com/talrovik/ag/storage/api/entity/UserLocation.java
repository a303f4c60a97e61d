/*
 * Serializable type with no fields; since unknown JSON properties are ignored, any JSON object
 * maps onto it.
 */
package com.talrovik.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A location of the user (home or work).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserLocation implements Serializable
{
    private static final long serialVersionUID = 1L;
}
