/*
 * Signs users in on the launcher's first screen against a server rule loaded from users.json, by
 * typing into userName and password and clicking signIn. It checks the screen reached, the dialogs
 * shown, the stored user records, the requests the server logged and the services started. Every
 * test starts with NFC present and enabled, then launches StartActivity and builds the
 * LayoutActivity it starts next; calling launch() again simulates a fresh start while the stored
 * users remain. Results that arrive later are awaited with Await.until on the screen name, a newer
 * dialog or the server's request log.
 */
package com.obrolio.services;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.server.Await;
import com.obrolio.server.SignIn;
import com.obrolio.services.android.ObrolioService;
import com.obrolio.storage.database2.UserRecord;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnLogin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Signing in on the launcher's sign-in screen (the default app's first screen) against the app
 * server's stand-in (stubs/com/obrolio/server) serving its users file, as a user types and clicks.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * As a JUnit rule it wraps every test; its server's request log is reached through
     * signIn.server.
     */
    @Rule
    public final SignIn signIn = new SignIn(new File("stubs/com/obrolio/server/users.json"));
    /**
     * Kept so signInByNfcCard can hand the activity a new intent.
     */
    private ActivityController<LayoutActivity> controller;
    private LayoutActivity activity;

    @Before
    public void startLauncher() throws Exception {
        // Set before launch() so the activity starts on a device that reports NFC; the NFC test
        // reads the adapter's foreground-dispatch intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        launch();
    }

    private void launch() {
        // StartActivity is set up only for the activity it starts next, so LayoutActivity is built
        // from that intent, as in a real launch.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)).setup().get();
        controller = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private String screen() {
        // The current layout's id name, such as "@+id/login" or "@+id/main".
        return activity.idNames.get(activity.getCurrentLayoutId());
    }

    private void signIn(String name, String password) throws Exception {
        type(activity, "userName", name);
        type(activity, "password", password);
        click(activity, "signIn");
    }

    private static Dialog awaitDialog(Dialog before) throws Exception {
        // Compared by identity with the dialog recorded before the action, so an older dialog
        // never counts; callers must capture `before` first.
        Await.until(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> startedServices() {
        List<String> services = new ArrayList<>();
        // Each getNextStartedService call consumes an entry, so this drains the queue and a later
        // call sees only newer services.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            services.add(intent.getComponent().getClassName());
        }
        return services;
    }

    private boolean requested(String start) {
        // Locked on the list itself because the server appends to it while the test reads.
        synchronized (signIn.server.requests) {
            return signIn.server.requests.stream().anyMatch(request -> request.startsWith(start));
        }
    }

    @Test
    public void signInWithNameAndPasswordOpensTheNextLayoutWithTheUserAndAWrongPasswordIsRefused() throws Exception {
        assertEquals("@+id/login", screen());
        Dialog before = ShadowDialog.getLatestDialog();
        signIn("anna", "wrong");
        assertEquals("wrong user name or password", message(awaitDialog(before)));
        // A refused password leaves the user on the login layout.
        assertEquals("@+id/login", screen());

        signIn("anna", "secret");
        Await.until(() -> "@+id/main".equals(screen()));
        assertEquals("anna", activity.getCurrentUser().getUserName());
        assertEquals("anna", GnLogin.loggedInUser.getUserName());
        // A non-empty ticket shows a session was opened, and its ticket appears in the stored
        // display name at the next checks.
        assertFalse(LayoutActivity.loginSession.getTicket().isEmpty());
        assertEquals("anna", activity.user.getUserName());
        UserRecord stored = UserStore.findUserByName("anna");
        // The stored record keeps the typed password as its access token, which later lets the
        // user sign in again without the server.
        assertEquals("secret", stored.getAccessToken());
        assertTrue(stored.getDisplayName().contains(LayoutActivity.loginSession.getTicket()));
        assertNotNull(stored.getUser());
        assertTrue(startedServices().contains(ObrolioService.class.getName()));
    }

    @Test
    public void signInByNfcCard() throws Exception {
        // the card laid on the device: the adapter fills the foreground dispatch's PendingIntent, the activity gets it as a new intent
        Tag card = Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x1F}, new int[0], new Bundle[0], 0);
        // The shadow adapter returns the PendingIntent registered for foreground dispatch; sending
        // it with the tag extras fills it in, as the adapter would.
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getIntent();
        dispatch.send(activity, 0, new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card).putExtra(NfcAdapter.EXTRA_ID, card.getId()));
        // The filled intent is recorded as a started activity, and controller.newIntent delivers
        // it to the running activity, which is expected to show the card id in the nfc field.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Await.until(() -> "04A21F".equals(((GnEditText) view(activity, "nfc")).getEditText().getText().toString()));
        click(activity, "signIn");

        Await.until(() -> "@+id/main".equals(screen()));
        assertEquals("anna", activity.getCurrentUser().getUserName());
        assertTrue(requested("POST /api/sso/loginNfc"));
        // After the NFC sign-in the user is also stored under the card id.
        assertEquals("anna", UserStore.findUserByNfc("04A21F").getUserName());
    }

    @Test
    public void withoutTheServerAStoredUserSignsInAgainAndAnUnknownOneGetsTheNoResponseMessage() throws Exception {
        signIn("anna", "secret");
        Await.until(() -> "@+id/main".equals(screen()));
        // Stopped only after anna has signed in once, so a stored record exists for her.
        signIn.server.stop();

        launch();
        signIn("anna", "secret");
        Await.until(() -> "@+id/main".equals(screen()));
        // With the server down, anna's stored record alone lets her reach the main layout.
        assertEquals("anna", activity.getCurrentUser().getUserName());

        launch();
        Dialog before = ShadowDialog.getLatestDialog();
        signIn("zoe", "secret");
        assertTrue(message(awaitDialog(before)).contains("The server does not answer."));
        // zoe was never stored, so without the server she gets the no-response message and stays
        // on login.
        assertEquals("@+id/login", screen());
    }

    @Test
    public void unconfirmedTermsShowTheEulaDialogAndAcceptingPostsIt() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // carl's entry in users.json leads to the EULA dialog instead of the main layout.
        signIn("carl", "terms");
        AlertDialog eula = (AlertDialog) awaitDialog(before);
        assertEquals("Use the app for your work only.", message(eula).trim());

        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Acceptance is recorded as "confirmed" under the preference key "xymlcarl"; it is awaited
        // rather than read at once.
        Await.until(() -> "confirmed".equals(AgPreferences.getString("xymlcarl", null)));
        assertTrue(requested("POST /save_eula.json {\"accepted\":true}"));
    }

    @Test
    public void passwordResetAndUpdateReachTheServerAndAnUnknownNameIsRefused() throws Exception {
        // Typing a new password before signing in makes the sign-in update it; the stored access
        // token then becomes "better".
        type(activity, "newPassword", "better");
        signIn("anna", "secret");
        Await.until(() -> UserStore.findUserByName("anna") != null && "better".equals(UserStore.findUserByName("anna").getAccessToken()));
        assertTrue(requested("POST /api/sso/updateUser"));

        launch();
        // A known name with an empty password requests a reset, and an unknown name with an empty
        // password gets a dialog ending in "unknown user name".
        signIn("anna", "");
        Await.until(() -> requested("POST /api/sso/resetPassword {\"username\":\"anna\""));
        Dialog before = ShadowDialog.getLatestDialog();
        signIn("nobody", "");
        assertTrue(message(awaitDialog(before)).endsWith("unknown user name"));
    }
}
