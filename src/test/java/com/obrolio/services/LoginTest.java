package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.LoginData;
import com.obrolio.entities.SsoUser;
import com.obrolio.services.address.AsyncSsoLogin;
import com.obrolio.services.address.AsyncUserFetch;
import com.obrolio.services.async.GenericCallback;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.utils.AgPreferences;
import com.talrovik.ag.storage.api.forms.AgUserAndroid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/**
 * Login against the stand-in REST server (AuthServerStandIn): the SSO login, the offline fallback
 * to the stored user, and the server's account gating on the user fetch.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final AuthServerStandIn server = new AuthServerStandIn();

    /** Remembers what the task delivered; "none" until it calls back. */
    static class Listener implements GenericCallback {
        Object output = "none";

        public <T> void processFinish(T output) {
            this.output = output;
        }

        public <T> void processFinish(T output, String id) {
            this.output = output;
        }
    }

    @Before
    public void startServer() throws Exception {
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, server.start());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The launcher's start, up to the resumed LayoutActivity of the default app. */
    private static LayoutActivity launch() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)).setup().get();
        return Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    private static Object login(String user, String password) {
        Listener listener = new Listener();
        new AsyncSsoLogin(AsyncSsoLogin.LoginType.USERPASS, listener, 1).executeOnExecutor(Runnable::run, new LoginData(user, password, ""));
        shadowOf(Looper.getMainLooper()).idle();
        return listener.output;
    }

    @Test
    public void userPassLoginSendsTheCredentialsAndDeliversTheTicket() {
        server.addUser("anna", "secret", true);

        SsoUser user = (SsoUser) login("anna", "secret");

        assertEquals("ticket-anna", user.getTicket());
        assertEquals("0", user.getCode());
        assertTrue(server.requests.get(0), server.requests.get(0).startsWith("POST /api/sso/login {\"username\":\"anna\",\"password\":\"secret\""));
        assertEquals("fail", ((SsoUser) login("anna", "wrong")).getError());
    }

    @Test
    public void unreachableServerFallsBackToTheStoredUserElseShowsTheError() throws Exception {
        launch();
        ServerSocket closed = new ServerSocket(0);
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, "https://127.0.0.1:" + closed.getLocalPort() + "/");
        closed.close();
        UserStore.addUser("7", "anna", "secret", null, null, null);
        Dialog before = ShadowDialog.getLatestDialog();

        assertNull(login("Anna", "secret"));
        assertSame(before, ShadowDialog.getLatestDialog());

        assertNull(login("bob", "secret"));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNotSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disabledAccountIsBroadcastAndWithheldFromTheListener() {
        launch();
        server.addUser("anna", "secret", true);
        server.addUser("bob", "secret", false);
        String url = UrlBuilder.create("api/ag/user?launcherVersion=1&deviceSerialNumber=").build();

        Listener bob = new Listener();
        new AsyncUserFetch(bob, 1, "ticket-bob").executeOnExecutor(Runnable::run, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", bob.output);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.obrolio.ACCOUNT_DISABLED".equals(intent.getAction())));

        Listener anna = new Listener();
        new AsyncUserFetch(anna, 1, "ticket-anna").executeOnExecutor(Runnable::run, url);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("anna", ((AgUserAndroid) anna.output).getUserName());
    }
}
