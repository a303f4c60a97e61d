/*
 * Joins the stored server base URL and a relative path, reading the base anew on each build so
 * that a changed preference applies at once.
 */
package com.obrolio.startup;

import com.obrolio.utils.AgPreferences;

/**
 * Builds URLs of the app's REST server (api/ag/user, api/ping, api/mailSender/sendMail,
 * save_eula.json...) from a path relative to the server base URL. The base URL is the preference
 * PREF_KEY_SERVER_URL; without it build() gives null.
 */
public class UrlBuilder {

    public static final String PREF_KEY_SERVER_URL = "PREF_KEY_SERVER_URL";

    private final String path;

    private UrlBuilder(String path) {
        this.path = path;
    }

    public static UrlBuilder create(String path) {
        return new UrlBuilder(path);
    }

    public String build() {
        String baseUrl = AgPreferences.getString(PREF_KEY_SERVER_URL, null);
        if (baseUrl == null || baseUrl.equals("")) {
            return null;
        }
        // A base with or without a trailing slash gives the same result, with exactly one slash
        // between the base and the path.
        return baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
    }
}
