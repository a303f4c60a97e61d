/*
 * Drives one background backup and restore through Robolectric. StartActivity's next intent builds
 * a LayoutActivity, where the user signs in, opens the form and types a name; the activity is then
 * paused and stopped, and BackupManager writes its backup on a thread of its own. A second
 * activity built from the same intent signs the same user in, accepts the restore question and
 * must show the form with the typed value and the rebuilt pager stack. BackupManager's static
 * flags are shared with the code under test, so the order pause, wait, then destroy matters.
 */
package com.obrolio.storage.database2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.server.SignIn;
import com.obrolio.widgets.GnEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The screen state kept when the app goes to the background and restored in a fresh activity:
 * the test configuration set "restore" (src/test/resources/restore/restore, restoreEnabled).
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {

    /**
     * The rule's user is "ada" with password "pw", the pair both activities sign in with.
     */
    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    /**
     * Advances the main looper's clock by 100 ms, so work posted or delayed within that window
     * runs; needed after clicks and after the dialog.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static GnEditText name(LayoutActivity activity) {
        return StartActivityTest.view(activity, "name");
    }

    @Test
    public void screenAndValueLeftInTheBackgroundComeBackInAFreshActivity() throws Exception {
        StartActivityTest.deploy("/restore/restore", "restore");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launchIntent("restore")).setup().get();
        // Robolectric records the intent StartActivity asked for instead of launching it; both
        // activities are built from it.
        Intent layoutIntent = shadowOf(start).getNextStartedActivity();

        ActivityController<LayoutActivity> first = Robolectric.buildActivity(LayoutActivity.class, layoutIntent).setup();
        signIn.as(first.get(), "ada", "pw");
        StartActivityTest.view(first.get(), "toForm").performClick();
        idle();
        name(first.get()).getEditText().setText("Ada");
        // to the background: the backup runs on a thread of its own
        first.pause().stop();
        // Waits up to 500 × 10 ms = 5 s, for as long as a backup is flagged in progress or no
        // stack entries are stored for the activity; after 5 s it goes on silently and the later
        // assertions fail instead.
        for (int i = 0; i < 500 && (BackupManager.backupInProgress || !BackupManager.hasStackEntries(first.get())); i++) {
            Thread.sleep(10);
        }
        // Destroyed only once the backup is written, so the fresh activity has something to
        // restore.
        first.destroy();

        // the same user signs in again: the question comes once the user is known
        ActivityController<LayoutActivity> fresh = Robolectric.buildActivity(LayoutActivity.class, layoutIntent).setup();
        signIn.as(fresh.get(), "ada", "pw");
        // Before the question is answered, the fresh activity still shows the start screen.
        assertEquals("@+id/start", fresh.get().viewPager.getCurrentScreenId());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the activity's window has the focus again once the dialog is closed
        fresh.windowFocusChanged(true);
        idle();

        assertEquals("@+id/form", fresh.get().viewPager.getCurrentScreenId());
        assertEquals("Ada", name(fresh.get()).getEditText().getText().toString());
        // back leads to the start and then to the sign-in screen
        assertEquals(Arrays.asList(0, 1), fresh.get().pagerStack);
        // A cleared flag means the restore ran to its end.
        assertFalse(BackupManager.restoreInProgress);
    }
}
