/*
 * Holds one stored user row (id, name, access token, password, display name and user JSON) with
 * plain getters and setters. getUser turns the stored JSON into an AgUserAndroid through the
 * application's shared Jackson mapper, so callers get the full user object without parsing it
 * themselves.
 */
package com.obrolio.storage.database2;

import com.talrovik.ag.storage.api.forms.AgUserAndroid;
import com.obrolio.ObrolioLauncherApplication;

import java.io.IOException;

public class UserRecord {
    String userId;
    String userName;
    String accessToken;
    String password;
    String userJson;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    String displayName;

    public String getUserJson() {
        return userJson;
    }

    public void setUserJson(String userJson) {
        this.userJson = userJson;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns null both when no JSON is stored and when parsing throws; the exception is only
     * printed, so callers must check for null. The JSON is parsed again on every call.
     */
    public AgUserAndroid getUser() {
        AgUserAndroid al = null;
        try {
            if (getUserJson() != null) {
                al = ObrolioLauncherApplication.mapper.readValue(getUserJson(), AgUserAndroid.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return al;
    }
}
