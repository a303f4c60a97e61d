/*
 * An AppServerStandIn whose users are built from a name, a password and an enabled flag. A
 * disabled user gets a "blocked" value of "account".
 */
package com.obrolio.services;

import com.obrolio.server.AppServerStandIn;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's REST server stand-in (stubs/com/obrolio/server/AppServerStandIn) with users added by
 * name and password; a disabled user's account is blocked.
 */
class AuthServerStandIn extends AppServerStandIn {

    void addUser(String name, String password, boolean enabled) {
        Map<String, Object> user = new HashMap<>();
        // Every user added here gets userId 7, so several users share one id.
        user.put("userId", 7);
        user.put("userName", name);
        user.put("password", password);
        // Only disabled users carry the "blocked" key; enabled ones have none.
        if (!enabled) {
            user.put("blocked", "account");
        }
        addUser(user);
    }
}
