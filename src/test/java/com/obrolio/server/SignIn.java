/*
 * A JUnit rule that runs AppServerStandIn around each test and signs a user in through the app's
 * own sign-in screen. Users come from JSON strings or from a users file and are added before the
 * rule starts. before() writes the server's URL into PREF_KEY_SERVER_URL, so the app talks to it.
 * as(...) then fills the sign-in fields, clicks, and waits on Await until the pager shows another
 * view.
 */
package com.obrolio.server;

import android.view.View;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnEditText;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * A user signs in as a person does (see LoginTest), for the job tests: for each test the app
 * server's stand-in runs with the given users (JSON as in users.json, single quotes allowed, or that file) and
 * PREF_KEY_SERVER_URL points at it; as(...) types the name and password into the sign-in screen
 * shown (fields userName and password) and clicks its button signIn.
 */
public class SignIn extends ExternalResource {

    /**
     * Single quotes are allowed, so users can be written inline in Java strings without escaping.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

    /**
     * Public so tests can add users or check the server directly.
     */
    public final AppServerStandIn server;

    public SignIn(String... users) {
        server = new AppServerStandIn();
        for (String user : users) {
            addUser(user);
        }
    }

    /** The users of a users file (stubs/com/obrolio/server/users.json). */
    public SignIn(File users) {
        try {
            // The IOException is wrapped because the rule is built in a field initializer, which
            // can't throw a checked exception.
            server = new AppServerStandIn(users);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void addUser(String json) {
        try {
            server.addUser(mapper.readValue(json, Map.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void before() throws Throwable {
        // Runs before each test, so the URL is in place before any activity reads it.
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, server.start());
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Returns once the sign-in has left the sign-in screen for the layout its button names.
     */
    public void as(LayoutActivity activity, String name, String password) throws Exception {
        // The current view is captured before the click, so the wait can compare by identity.
        View screen = activity.viewPager.getCurrentView();
        ((GnEditText) screen.findViewById(activity.idTable.get("userName"))).getEditText().setText(name);
        ((GnEditText) screen.findViewById(activity.idTable.get("password"))).getEditText().setText(password);
        screen.findViewById(activity.idTable.get("signIn")).performClick();
        // Waits up to a minute for the pager to move away from the captured view.
        Await.until(() -> activity.viewPager.getCurrentView() != screen);
    }
}
