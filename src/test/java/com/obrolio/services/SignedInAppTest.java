/*
 * Runs the app mail under Robolectric against the server of the SignIn rule, whose users come from
 * a JSON file. Before each test the set is deployed and launched, and each test signs in first.
 * One test fills the mail form and reads the queued OfflineEmail, then passes it to
 * EmailService.sendEmail and checks the server's recorded requests and the emptied queue. The
 * other test signs out and checks the cleared session and the started StartActivity.
 */
package com.obrolio.services;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.server.SignIn;
import com.obrolio.storage.database2.OfflineEmail;
import com.obrolio.storage.database2.OfflineEmailStore;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.widgets.GnLogin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app "mail" (src/test/resources/mail/mail) against the app server's stand-in: after the
 * sign-in its second screen queues an e-mail that the EmailService sends through the server, and
 * signs out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedInAppTest {

    @Rule
    public final SignIn signIn = new SignIn(new File("stubs/com/obrolio/server/users.json"));
    private LayoutActivity activity;

    @Before
    public void startApp() throws Exception {
        StartActivityTest.deploy("/mail/mail", "mail");
        activity = StartActivityTest.start(StartActivityTest.launchIntent("mail"));
    }

    private void signIn() throws Exception {
        signIn.as(activity, "anna", "secret");
        // The sign-in has to leave the layout with id name @+id/mail current, the screen whose
        // form the tests fill.
        assertEquals("@+id/mail", activity.idNames.get(activity.getCurrentLayoutId()));
    }

    @Test
    public void anEmailQueuedAfterTheSignInIsSentThroughTheServer() throws Exception {
        signIn();

        type(activity, "to", "support@example.com");
        type(activity, "subject", "Sync fails");
        type(activity, "body", "details");
        click(activity, "send");
        // The first unsent mail is the one just queued from the form, recorded under the signed-in
        // user's name.
        OfflineEmail queued = OfflineEmailStore.getUnsentEmails().iterator().next();
        assertEquals("anna", queued.getUsername());

        assertTrue(EmailService.sendEmail(queued));
        // The list is read while holding its monitor; a request matches by method and path and by
        // the subject in its text.
        synchronized (signIn.server.requests) {
            assertTrue(signIn.server.requests.stream().anyMatch(request -> request.startsWith("POST /api/mailSender/sendMail") && request.contains("Sync fails")));
        }
        // A successful send removes the mail from the queue.
        assertEquals(0, OfflineEmailStore.getUnsentEmails().size());

        // with no stored record of the mail's user, the user signed in on the screen sends it
        UserStore.deleteUserByName("anna");
        click(activity, "send");
        assertTrue(EmailService.sendEmail(OfflineEmailStore.getUnsentEmails().iterator().next()));
    }

    @Test
    public void signingOutDropsTheSessionAndLeadsBackToTheLaunchersSignIn() throws Exception {
        signIn();
        click(activity, "signOut");
        // Signing out clears both static session holders, finishes the screen and starts
        // StartActivity.
        assertNull(LayoutActivity.loginSession);
        assertNull(GnLogin.loggedInUser);
        assertTrue(activity.isFinishing());
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
