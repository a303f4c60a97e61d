package com.obrolio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.server.AppServerStandIn;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.database2.OfflineEmail;
import com.obrolio.storage.database2.OfflineEmailStore;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The app "mail" (src/test/resources/issue14/mail) against the app server's stand-in: after the
 * sign-in its second screen queues an e-mail that the EmailService sends through the server, and
 * signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInAppTest {

    private AppServerStandIn server;
    private boolean serverRunning;
    private LayoutActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        server = new AppServerStandIn(new File("stubs/com/obrolio/server/users.json"));
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, server.start());
        serverRunning = true;
        FileUtils.copyDirectory(new File(SignedInAppTest.class.getResource("/issue14/mail").toURI()),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/mail"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "mail");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    @After
    public void stopServer() {
        if (serverRunning) {
            server.stop();
        }
    }

    private View view(String id) {
        return activity.viewPager.getCurrentView().findViewById(activity.idTable.get(id));
    }

    private void type(String id, String text) {
        ((GnEditText) view(id)).getEditText().setText(text);
    }

    private void click(String id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private void signIn() throws Exception {
        type("userName", "anna");
        type("password", "secret");
        click("signIn");
        await(() -> "@+id/mail".equals(activity.idNames.get(activity.getCurrentLayoutId())));
    }

    @Test
    public void anEmailQueuedAfterTheSignInIsSentThroughTheServer() throws Exception {
        signIn();

        type("to", "support@example.com");
        type("subject", "Sync fails");
        type("body", "details");
        click("send");
        OfflineEmail queued = OfflineEmailStore.getUnsentEmails().iterator().next();
        assertEquals("anna", queued.getUsername());

        assertTrue(EmailService.sendEmail(queued));
        synchronized (server.requests) {
            assertTrue(server.requests.stream().anyMatch(request -> request.startsWith("POST /api/mailSender/sendMail") && request.contains("Sync fails")));
        }
        assertEquals(0, OfflineEmailStore.getUnsentEmails().size());
    }

    @Test
    public void signingOutDropsTheSessionAndLeadsBackToTheLaunchersSignIn() throws Exception {
        signIn();
        click("signOut");
        assertNull(LayoutActivity.loginSession);
        assertNull(GnLogin.loggedInUser);
        assertTrue(activity.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
