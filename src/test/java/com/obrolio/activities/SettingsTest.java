/*
 * Tests the launcher's settings screen as opened from an app's settings button or from the kiosk
 * grid's settings icon, clicking rows the way a user would. The helpers chain together:
 * openSettings starts PreferencesActivity with the intent the app asked for; rows lays out the
 * preference list so every row has a view holder; clickRow, choose and export click rows by key
 * and answer the dialog or document request that follows. The tests check the export files, the
 * sign-in credentials dialog, choices read back on the next start and at boot, rows hidden by the
 * app's preferences file, the log sender's shared zip, and the database reset. The reset tests
 * pull a configuration set from a local replication gateway.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.logging.SystemLogger;
import com.obrolio.server.Await;
import com.obrolio.server.SignIn;
import com.obrolio.server.SyncGateway;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database.DatabaseManager;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.StringUtils2;
import com.obrolio.utils.crypto.ApplicationNameCodec;
import com.obrolio.widgets.GnLogin;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The settings screen as an app opens it (its GnPreferencesButton, src/test/resources/kiosk/kiosk),
 * or the kiosk grid its settings icon, clicked row by row.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A user store for the sign-in screen; individual tests add users with the rights and apps
     * they need.
     */
    @Rule
    public final SignIn signIn = new SignIn();
    /**
     * The replication gateway; only the reset tests start and fill it.
     */
    @Rule
    public final SyncGateway gateway = new SyncGateway();

    @After
    public void deleteKiosk() throws Exception {
        // the app's files live on between the tests of this class; only the reset test's kiosk opens on a sign-in screen
        FileUtils.deleteDirectory(AppFiles.INSTANCE.getAppFolder(new ObrolioApp("kiosk")));
        // as in a new process, the next test starts with no one signed in
        GnLogin.loggedInUser = null;
    }

    /**
     * Deploys the kiosk app and opens its settings through its own settings button, so the screen
     * gets the same intent an app sends.
     */
    static ActivityController<PreferencesActivity> openSettings() throws Exception {
        StartActivityTest.deploy("/kiosk/kiosk", "kiosk");
        return openSettings(StartActivityTest.start(StartActivityTest.launchIntent("kiosk")));
    }

    static ActivityController<PreferencesActivity> openSettings(LayoutActivity app) {
        StartActivityTest.click(app, "settings");
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        // The activity is built from the intent the app started for result; setup() takes it
        // through create, start and resume so the fragment's rows exist.
        return Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup();
    }

    static PreferenceFragmentCompat screen(PreferencesActivity settings) {
        // The preference fragment sits in the R.id.settings container; callers use it to find
        // preferences and the list.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    static RecyclerView rows(PreferencesActivity settings) {
        RecyclerView list = screen(settings).getListView();
        // tall enough for every row to be bound
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    static void clickRow(PreferencesActivity settings, String key) {
        RecyclerView list = rows(settings);
        // The position is -1 for a key that is hidden or absent, which the next assertion reports
        // with the key's name.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        assertTrue(key + " is shown", position >= 0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Gives dialogs and fragment transitions started by the click up to 500 ms of looper time
        // before the caller looks for them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Clicks the list row and picks the entry of this value in its dialog. */
    static void choose(PreferencesActivity settings, String key, String value) {
        clickRow(settings, key);
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The index is looked up by entry value. For the boot app the values are the app ids
        // themselves; for the locale they are language codes, while the shown entries are the
        // language names.
        int index = ((ListPreference) screen(settings).findPreference(key)).findIndexOfValue(value);
        entries.performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the row and answers its create-document request with a file of this test. */
    static File export(PreferencesActivity settings, String key, int requestCode) {
        clickRow(settings, key);
        // The request code must be the one PreferencesFragment gives that row (9, 12, 13 or 14),
        // since PreferencesActivity chooses the export by it.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        File target = new File(settings.getCacheDir(), key);
        // Hands back a file Uri in the cache directory, named after the key, as if the user had
        // picked it; the export is then written to that file, which is returned for reading.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        return target;
    }

    static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Entry names come back in the zip's own order; callers only check membership.
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void eachExportRowWritesItsFileWhereTheSystemSays() throws Exception {
        PreferencesActivity settings = openSettings().get();
        // Creates an attachment first, so the attachments zip has a known entry to find.
        AppFiles.INSTANCE.getAttachmentsFolder().createFile("scan.txt");

        assertTrue(entries(export(settings, "PREF_KEY_EXPORT_DATABASE", 9)).contains("com.obrolio_preferences.txt"));
        // The file list is text, not a zip; it must contain the deployed app's folder as a line
        // with a tab before "kiosk/".
        assertTrue(FileUtils.readFileToString(export(settings, "PREF_KEY_EXPORT_FILE_LIST", 12), StandardCharsets.UTF_8).contains("\tkiosk/\n"));
        assertTrue(entries(export(settings, "PREF_KEY_EXPORT_ATTACHMENTS", 13)).contains("scan.txt"));
        assertTrue(entries(export(settings, "PREF_KEY_EXPORT_LOGS", 14)).contains("system.log"));
    }

    @Test
    public void theSignInDialogSavesAScannedCardAndRefusesMismatchedPasswords() throws Exception {
        ActivityController<PreferencesActivity> controller = openSettings();
        PreferencesActivity settings = controller.get();
        clickRow(settings, "PREF_KEY_LOGIN_CREDENTIALS");
        AlertDialog dialog = settings.getDialog();

        settings.getPasswordField().setText("secret1");
        settings.getConfirmField().setText("secret2");
        // With two different passwords, OK's own listener sets an error and returns before
        // dismiss(), so the dialog stays open and nothing is stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.settingsPasswordsDoNotMatch), settings.getConfirmField().getError().toString());
        assertNull(AgPreferences.getString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", null));

        // the card, as the system hands it to the activity; the tag is read on a thread of its own
        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA2, 0x1F, 0x33}, new int[0], new Bundle[0], 0);
        // The tag arrives as a new intent to the running activity, the way the system delivers a
        // discovered tag.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        // Polls up to 500 times every 10 ms, about 5 seconds, for the reading thread to fill the
        // tag field.
        for (int i = 0; i < 500 && settings.getTagIdField().getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(StringUtils2.maskString("04A21F33"), settings.getTagIdField().getText().toString());
        // Reading the card clears the password field, so the mismatched passwords typed above are
        // gone.
        assertEquals("", settings.getPasswordField().getText().toString());

        // With a card id set, OK takes the card branch before any password check, stores the
        // encrypted id, and dismisses.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("04A21F33", ApplicationNameCodec.INSTANCE.decrypt(AgPreferences.getString("PREF_KEY_LOGIN_NFC", null)));

        // a password typed twice, without a card, is kept encrypted as the card is
        clickRow(settings, "PREF_KEY_LOGIN_CREDENTIALS");
        settings.getPasswordField().setText("secret1");
        settings.getConfirmField().setText("secret1");
        settings.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("secret1", ApplicationNameCodec.INSTANCE.decrypt(AgPreferences.getString("PREF_KEY_LOGIN_CREDENTIALS_PASSWORD", null)));
    }

    @Test
    public void bootAppLanguageAndLogFileSizeChosenOnTheScreenAreReadBack() throws Exception {
        PreferencesActivity settings = openSettings().get();
        // The deployed app is offered because its id neither starts with "$" nor equals "files"; a
        // choice outside the entries would give index -1.
        choose(settings, "PREF_KEY_BOOT_APP", "kiosk");
        choose(settings, "PREF_KEY_LOCALE", "de");
        // Opens the system log screen; rows() now measures the list of the screen that is showing.
        clickRow(settings, "PREF_KEY_SYSTEM_LOG");
        // its rows: light text on the screen's dark grey
        RecyclerView log = rows(settings);
        View sizeRow = log.findViewHolderForAdapterPosition(((PreferenceGroup.PreferencePositionCallback) log.getAdapter()).getPreferenceAdapterPosition("PREF_KEY_LOG_FILE_SIZE")).itemView;
        // A luminance above 0.5 means a light title colour, which reads against the dark
        // background.
        assertTrue(Color.luminance(((TextView) sizeRow.findViewById(android.R.id.title)).getCurrentTextColor()) > 0.5f);
        clickRow(settings, "PREF_KEY_LOG_FILE_SIZE");
        AlertDialog sizeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) sizeDialog.findViewById(android.R.id.edit)).setText("500");
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the next start of the app: a new process begins with the default size
        ReflectionHelpers.setStaticField(SystemLogger.class, "maxFileSize", 200L);
        LayoutActivity launcher = StartActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        assertEquals(500, SystemLogger.getMaxFileSize());
        // German is the default app's base language
        TextView signIn = StartActivityTest.view(launcher, "signIn");
        assertEquals("Anmelden", signIn.getText().toString());

        // at boot, the maintenance app is opened with the boot app
        ComponentName maintenance = new ComponentName("com.obrolio.candyVendingMachineMaintenance", "com.obrolio.candyVendingMachineMaintenance.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(maintenance);
        IntentFilter launcherFilter = new IntentFilter(Intent.ACTION_MAIN);
        launcherFilter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(maintenance, launcherFilter);
        // getInstance throws IllegalStateException when WorkManager was never initialized. In that
        // case it is initialized here with a default configuration, so the boot receiver's work
        // can be enqueued.
        try {
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException notStartedByTheSystem) {
            // on a device, androidx.startup's provider starts WorkManager with the process
            WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips the other activities started at boot until the maintenance one appears. If it
        // never appears, started is null and the next line fails the test.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !maintenance.equals(started.getComponent()));
        // The boot app chosen above is passed to the maintenance app as EXTRA_TEXT.
        assertEquals("kiosk", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aRowTheAppsPreferencesFileHidesIsNotShown() throws Exception {
        PreferencesActivity settings = openSettings().get();
        PreferenceGroup.PreferencePositionCallback rows = (PreferenceGroup.PreferencePositionCallback) rows(settings).getAdapter();
        // The row listed as not visible in the app's preferences.xml has no adapter position at
        // all.
        assertEquals(-1, rows.getPreferenceAdapterPosition("PREF_KEY_GPS_MOCK"));
        // A row not listed as hidden stays visible, so the -1 above cannot come from an empty
        // list.
        assertTrue(rows.getPreferenceAdapterPosition("PREF_KEY_WIFI_ONLY") >= 0);
    }

    @Test
    public void theLogSenderSharesItsZipWithTheSystemLogThroughTheFileProvider() throws Exception {
        StartActivityTest.deploy("/kiosk/kiosk", "kiosk");
        LayoutActivity app = StartActivityTest.start(StartActivityTest.launchIntent("kiosk"));
        StartActivityTest.click(app, "sendLogs");
        Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The log zip is shared as the first stream of the mail intent; a "content" Uri means it
        // goes through a provider rather than a file path.
        Uri zip = email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("content", zip.getScheme());
        // the provider serves the zip under the name it has
        try (Cursor file = app.getContentResolver().query(zip, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("files.zip", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertTrue(file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0);
        }
        // the mail's log files: the system log SystemLogger writes to the debug folder
        File shared = new File(app.getCacheDir(), "shared.zip");
        // Copies through the provider, so the entries are checked as a receiving app would read
        // them.
        FileUtils.copyInputStreamToFile(app.getContentResolver().openInputStream(zip), shared);
        assertTrue(entries(shared).contains("system.log"));
    }

    /** Ann signed in on the kiosk's sign-in screen, with the kiosk's configuration set on the replication server. */
    LayoutActivity signedInKiosk() throws Exception {
        // the replication server: the kiosk's configuration set in its channel
        String url = gateway.start("sync");
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "kiosk.zip");
        // The deployed kiosk folder is zipped and base64-encoded into the configuration-set
        // document's attachment. The document is put in the "app_kiosk" channel that the
        // replication reads.
        ZipUtil.pack(new File(SettingsTest.class.getResource("/kiosk/kiosk").toURI()), zip);
        gateway.send("PUT", "/kiosk-1.0", "{\"$type\":\"configurationSet\",\"appId\":\"kiosk\",\"version\":\"1.0\",\"channels\":[\"app_kiosk\"],"
                + "\"_attachments\":{\"kiosk.zip\":{\"content_type\":\"application/zip\",\"data\":\"" + Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(zip)) + "\"}}}");

        // the kiosk opening on a sign-in screen; api/ag/user answers ann with the kiosk among her apps
        StartActivityTest.deploy("/kiosk/kiosk", "kiosk");
        // The sign-in folder is deployed over the kiosk folder, so the kiosk app opens on a
        // sign-in screen.
        StartActivityTest.deploy("/kiosk/signin", "kiosk");
        // The user's application list and replication details point the sign-in at this gateway,
        // so the reset can pull the kiosk's configuration set again from it.
        signIn.addUser("{'userId':1,'userName':'ann','password':'pw','company':'acme','applications':[{'name':'kiosk','version':'1.0'}],"
                + "'replicationDetails':{'url':'" + url + "','replicationCookies':{'SyncGatewaySession':'s1'}}}");
        LayoutActivity app = StartActivityTest.start(StartActivityTest.launchIntent("kiosk"));
        signIn.as(app, "ann", "pw");
        return app;
    }

    /** Clicks the reset row; this database goes with the others once the apps pulling their configuration sets again have them in. */
    static void resetDrops(PreferencesActivity settings, String database) throws Exception {
        DatabaseManager databases = StorageManager.getInstance().getDatabaseManager();
        // A document is added first, so a count of zero afterwards shows the database was really
        // emptied rather than never filled.
        databases.getDatabase(database).createDocument().putProperties(Collections.singletonMap("sku", "R1"));
        clickRow(settings, "PREF_KEY_RESET_DATABASE");
        // Waits for the reset-finished broadcast, sent once the databases have been dropped.
        Await.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.obrolio.DB_RESET_FINISHED".equals(intent.getAction())));
        assertEquals(0, databases.getDatabase(database).getDocumentCount());
    }

    /** HOME in kiosk mode: the kiosk grid (as it comes up again once its first HOME restarted the process), its settings icon. */
    static PreferencesActivity kioskGridSettings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_KEY_KIOSK_MODE", true).commit();
        // Marks the first-HOME fix as already done, so the kiosk grid comes up directly instead of
        // first restarting the process.
        AgPreferences.putLong("onBootKioskModeFixExecuted", System.currentTimeMillis());
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClassName(RuntimeEnvironment.getApplication(), KioskActivity.class.getName());
        // The HOME intent is addressed explicitly to KioskActivity; setup() shows the grid so its
        // settings icon can be clicked.
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, home).setup().get();
        kiosk.findViewById(R.id.ivSettings).performClick();
        ShadowActivity.IntentForResult request = shadowOf(kiosk).getNextStartedActivityForResult();
        // As in openSettings, the settings activity is built from the intent the grid started for
        // result.
        return Robolectric.buildActivity(PreferencesActivity.class, request.intent).setup().get();
    }

    @Test
    public void theResetRowDropsTheDatabasesOnceTheAppsConfigurationSetIsPulledAgain() throws Exception {
        // The settings screen is opened from the signed-in kiosk app; its database is dropped
        // after the configuration set is pulled again.
        resetDrops(openSettings(signedInKiosk()).get(), "kiosk");
    }

    @Test
    public void theResetRowOfTheKioskGridsSettingsResetsTheSignedInUsersDatabases() throws Exception {
        signedInKiosk();
        // Opened from the kiosk grid instead, the reset still drops the signed-in user's app
        // database.
        resetDrops(kioskGridSettings(), "kiosk");
    }

    @Test
    public void theResetRowOfTheKioskGridsSettingsWithNoOneSignedInResetsTheDatabases() throws Exception {
        // the launcher's own sign-in is up; no one signs in
        StartActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // With no one signed in there is no app to pull a configuration set, so the "system"
        // database is the one checked for being dropped.
        resetDrops(kioskGridSettings(), "system");
    }
}
