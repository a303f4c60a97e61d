package com.talrovik.ag.storage.couch.service.generation.configurationxml;

/**
 * various constants used in configuration xml generation
 */
public class Constants {

    /**
     * Named only by its value.
     */
    public static final int _31 = 31;

    public static final String NAMESPACE = "http://www.vendor.example/schema/configuration";

}
