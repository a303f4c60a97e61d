/*
 * Holds one configuration set app, known only by the id passed in, which never changes afterwards.
 */
package com.obrolio.entities;

/**
 * A configuration set app, known by its id (the name of its folder under apps/); "$defaultApp" is the app the launcher ships.
 */
public class ObrolioApp {

    private final String appId;

    public ObrolioApp(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
