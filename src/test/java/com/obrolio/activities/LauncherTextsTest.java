/*
 * Checks that texts the launcher supplies itself follow the default Locale. The first test covers
 * the sign-in hints on the launcher's own screen. The second works inside a deployed set that
 * holds none of these texts: the unknown-action dialog, the drop-down's first entry, and the
 * restore question with its button. It loops over English and German twice, first on a live
 * activity and then on activities rebuilt after the screen state was backed up, so every check
 * reads whatever Locale.setDefault set just before it.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obrolio.server.SignIn;
import com.obrolio.storage.database2.BackupManager;
import com.obrolio.widgets.GnDropDown;
import com.obrolio.widgets.GnEditText;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/**
 * The launcher's own texts (the default app's "$..." strings) in an app that holds none of them:
 * the test configuration set "texts" (src/test/resources/texts/texts, restoreEnabled).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTextsTest {

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    /**
     * The default locale is JVM-wide, so without this the German pass would leak into later tests
     * of the run.
     */
    @After
    public void resetLocale() {
        Locale.setDefault(Locale.ENGLISH);
    }

    @Test
    public void theLaunchersSignInHintsAreInTheChosenLanguage() {
        Locale.setDefault(Locale.ENGLISH);
        LayoutActivity launcher = StartActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        String[][] hints = {{"userName", "User name"}, {"password", "Password"}, {"nfc", "NFC card"}, {"newPassword", "New password"}};
        for (String[] hint : hints) {
            assertEquals(hint[1], ((GnEditText) StartActivityTest.view(launcher, hint[0])).getEditText().getHint().toString());
        }
    }

    @Test
    public void unknownActionRestoreQuestionAndZeroItemShowWordsInEnglishAndGerman() throws Exception {
        StartActivityTest.deploy("/texts/texts", "texts");
        // StartActivity hands over to a LayoutActivity through a started intent; that intent is
        // kept so every rebuilt LayoutActivity below opens the same app.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launchIntent("texts")).setup().get();
        Intent layoutIntent = shadowOf(start).getNextStartedActivity();
        ActivityController<LayoutActivity> first = Robolectric.buildActivity(LayoutActivity.class, layoutIntent).setup();
        signIn.as(first.get(), "ada", "pw");
        StartActivityTest.click(first.get(), "toForm");

        String[][] texts = {
                {"en", "Unknown action: gn:act_frobnicate", "Please choose",
                        "The app was closed while you were working. Do you want to restore the screens you left?", "Yes"},
                {"de", "Unbekannte Aktion: gn:act_frobnicate", "Bitte wählen",
                        "Die App wurde während Ihrer Arbeit geschlossen. Möchten Sie die verlassenen Bildschirme wiederherstellen?", "Ja"}};
        for (String[] language : texts) {
            // Switched before each click, so the assertions only pass if the texts are looked up
            // anew after the switch.
            Locale.setDefault(new Locale(language[0]));
            StartActivityTest.click(first.get(), "frobnicate");
            assertEquals(language[1], StartActivityTest.latestDialogMessage());
            StartActivityTest.click(first.get(), "fill");
            GnDropDown often = StartActivityTest.view(first.get(), "often");
            // Reads the adapter's first entry, where the localized word for choosing is expected.
            assertEquals(language[2], ((TextView) often.getAdapter().getView(0, null, often)).getText().toString());
        }

        // to the background: the screen state is backed up on a thread of its own
        first.pause().stop();
        // Waits at most 500 × 10 ms = 5 s for the backup to finish and leave stack entries;
        // destroying earlier could leave nothing to restore.
        for (int i = 0; i < 500 && (BackupManager.backupInProgress || !BackupManager.hasStackEntries(first.get())); i++) {
            Thread.sleep(10);
        }
        first.destroy();
        for (String[] language : texts) {
            Locale.setDefault(new Locale(language[0]));
            // A fresh LayoutActivity per language, built from the kept intent; after sign-in it
            // must ask the restore question in the language set just before it.
            ActivityController<LayoutActivity> fresh = Robolectric.buildActivity(LayoutActivity.class, layoutIntent).setup();
            signIn.as(fresh.get(), "ada", "pw");
            assertEquals(language[3], StartActivityTest.latestDialogMessage());
            assertEquals(language[4], ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            // unanswered, the question is asked again at the next sign-in
        }
    }
}
