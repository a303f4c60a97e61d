/*
 * Sends a user's EULA decision to the server as JSON. When the server answers 200 for an accepted
 * EULA, it records the acceptance in local preferences. The method builds the endpoint URL,
 * serializes the checkbox state and queues an authorized POST on the shared HTTP client, then
 * returns before any response arrives.
 */
package com.obrolio.services;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.logging.Logger2;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.utils.AgPreferences;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EulaConfirmationSender {

    private static final String logTag = "com.obrolio.services.EulaConfirmationSender";

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static void sendEulaConfirmation(final String username, long userId, String basicAuthHeader, boolean confirmCheckboxChecked) {
        // A null URL ends the call after one log line, so nothing is sent and nothing is stored.
        String url = UrlBuilder.create("save_eula.json").build();
        if (url == null) {
            Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "Api path is null. Aborting");
            return;
        }

        String json = null;
        EULAQuery eulaObject = new EULAQuery(confirmCheckboxChecked);
        try {
            // If serialization throws, the stack trace is printed, json stays null and execution
            // continues.
            json = ObrolioLauncherApplication.mapper.writeValueAsString(eulaObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "EULA confirmation started for user: " + userId + " , with decision: " + confirmCheckboxChecked);

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        // The caller passes the complete Authorization header value, which is used unchanged.
        Request request = new Request.Builder().url(url).addHeader("Authorization", basicAuthHeader).post(body).build();

        ObrolioLauncherApplication.getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "EULA confirmation request failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Logger2.logGroup(Logger2.LogGroup.CONNECTION, logTag, "EULA confirmation response: " + response.code());
                // Only an exact 200 counts. A declined decision is sent but never stored, so an
                // earlier "confirmed" entry for this user stays in place.
                if (response.code() == 200) {
                    if (confirmCheckboxChecked) {
                        // The key joins a fixed prefix with the username, so each user has a
                        // separate confirmation flag.
                        AgPreferences.putString("xyml" + username, "confirmed");
                    }
                }
            }
        });
    }

}
