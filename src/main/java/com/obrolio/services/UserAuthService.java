/*
 * Sends single sign-on calls to the server through one shared request routine and merges each JSON
 * answer into the SsoUser the caller passed in. The public methods only choose the path, the body
 * and whether the user's ticket is sent. The login and reset calls post LoginData, checkTicket
 * sends no body and so uses GET, and updateUser posts the user itself.
 */
package com.obrolio.services;

import android.content.Context;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.logging.Logger2;
import com.obrolio.startup.UrlBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Client of the single sign-on service of the app's server (api/sso/...): logs a user in with
 * name and password or with the NFC card, resets a password, checks a ticket and updates the
 * user. The server answers every request with an SsoUser as JSON (code "0" on success, error
 * "fail" and errorDescription otherwise), which is read into the SsoUser given. Null means the
 * server could not be reached or gave no readable answer.
 */
public class UserAuthService {

    private static final String LOG_TAG = "com.obrolio.services.UserAuthService";

    public static SsoUser login(SsoUser user, LoginData loginData) {
        return request(user, "api/sso/login", loginData, null);
    }

    public static SsoUser loginNfc(SsoUser user, LoginData loginData) {
        return request(user, "api/sso/loginNfc", loginData, null);
    }

    public static SsoUser resetPassword(SsoUser user, LoginData loginData) {
        return request(user, "api/sso/resetPassword", loginData, null);
    }

    public static SsoUser checkTicket(Context context, SsoUser user) {
        return request(user, "api/sso/checkTicket", null, user.getTicket());
    }

    public static SsoUser updateUser(Context context, SsoUser user) {
        return request(user, "api/sso/updateUser", user, user.getTicket());
    }

    /**
     * POSTs the body as JSON, or GETs when there is none; the ticket, if any, goes in the
     * Authorization header.
     */
    private static SsoUser request(SsoUser user, String path, Object body, String ticket) {
        // Declared outside the try so the finally block can disconnect it on every path.
        HttpsURLConnection connection = null;
        try {
            // When no server URL is stored, build() gives null and the URL constructor throws; the
            // catch turns that into a null result.
            URL url = new URL(UrlBuilder.create(path).build());
            connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod(body != null ? "POST" : "GET");
            connection.setRequestProperty("Content-Type", "application/json");
            if (ticket != null) {
                connection.setRequestProperty("Authorization", ticket);
            }
            // Both limits are in milliseconds, so connecting and each read may take up to 20
            // seconds.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(ObrolioLauncherApplication.mapper.writeValueAsString(body).getBytes("utf-8"));
                }
            }

            int responseCode = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, so a failure answer
            // is parsed into the user just like a success. getErrorStream can give null, which
            // leaves the answer empty.
            InputStream in = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder answer = new StringBuilder();
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
                String line;
                // readLine drops the line breaks, which still leaves the JSON readable.
                while ((line = reader.readLine()) != null) {
                    answer.append(line);
                }
                reader.close();
            }
            Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, path + ": " + responseCode);
            if (answer.length() == 0) {
                return null;
            }
            // readerForUpdating writes the parsed fields into the given user and returns that same
            // object, so fields absent from the answer keep their old values.
            return ObrolioLauncherApplication.mapper.readerForUpdating(user).readValue(answer.toString());
        } catch (Exception e) {
            Logger2.logGroup(Logger2.LogGroup.CONNECTION, LOG_TAG, path + " ERROR: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
