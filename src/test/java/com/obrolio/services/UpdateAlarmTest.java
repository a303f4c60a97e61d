/*
 * Drives the update alarm receiver end to end and checks what it leaves behind: either a deployed
 * configuration set in the app folder or a rescheduled alarm. Each test first builds its state
 * through installAndServe. That helper installs an app folder, publishes a newer zipped set as an
 * attachment of a gateway document, and registers a user whose app list and replication details
 * point at that document. The test then sends the receiver's broadcast directly instead of waiting
 * for a real alarm. After every test the auth server is stopped and the shared system database is
 * emptied, so documents from one test cannot make a later one deploy early.
 */
package com.obrolio.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.couchbase.lite.QueryRow;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.server.Await;
import com.obrolio.server.SyncGateway;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AgPreferences;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The hourly update alarm with no screen open: the stored users are signed in against the stand-in
 * REST server (AuthServerStandIn), and the configuration sets are pulled from the Sync Gateway's
 * stand-in (SyncGateway).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAlarmTest {

    /**
     * Not a JUnit rule, so the tests start it themselves (start() returns the URL saved as the
     * server preference) and stopServer stops it by hand.
     */
    private final AuthServerStandIn server = new AuthServerStandIn();
    @Rule
    public final SyncGateway gateway = new SyncGateway();

    @After
    public void stopServer() throws Exception {
        // Runs after every test, including the Wi-Fi test, which never calls installAndServe.
        server.stop();
        // the system database lives on between the tests of this class, held open by its replicators
        for (QueryRow row : StorageManager.getInstance().getDatabaseManager().getDatabase("system").createAllDocumentsQuery().run()) {
            // Purging removes the documents entirely, so a configuration set served in one test is
            // gone before the next test runs.
            row.getDocument().purge();
        }
    }

    @Test
    public void theAlarmSyncsTheSecondUserWhenTheFirstIsRefusedAndDeploysTheNewerSetOfAnInstalledApp() throws Exception {
        // depot 1.0 is installed; the server holds its configuration set 2.0 in the app's channel
        File depot = installAndServe("1.0", "2.0");
        // the first stored user is no longer known to the server
        UserStore.addUser("6", "bob", "secret", null, null, null);
        // installAndServe registers only this second user with the server, so the set can arrive
        // only through this user's sign-in and replication.
        UserStore.addUser("7", "anna", "secret", null, null, null);

        Application app = RuntimeEnvironment.getApplication();
        // Sends the broadcast the alarm would deliver, so the receiver runs without the clock
        // being advanced; FLAG_IMMUTABLE meets the mutability flag that current Android requires
        // on a PendingIntent.
        PendingIntent.getBroadcast(app, 0, new Intent(app, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE).send();

        File common = new File(depot, "settings/common.xml");
        // Polls until common.xml holds the served version rather than checking once, because
        // deployment is not assumed to be done when send returns.
        Await.until(() -> common.exists() && FileUtils.readFileToString(common, StandardCharsets.UTF_8).contains("2.0"));
        // The first request must name the first stored user, which proves the refused user was
        // tried before the second one rather than skipped; the request text also serves as the
        // failure message.
        assertTrue(server.requests.get(0), server.requests.get(0).contains("\"bob\""));
    }

    @Test
    public void inWifiOnlyModeOnMobileDataTheUpdateIsTriedAgainInAnHour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, server.start());
        // Wi-Fi-only is on and the active network below is reported as connected mobile data, so
        // the receiver must not update now.
        AgPreferences.putBoolean("PREF_KEY_WIFI_ONLY", true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Taken before the broadcast, so an alarm set one hour after the receiver runs is at least
        // now + 3600000 ms.
        long now = System.currentTimeMillis();

        PendingIntent.getBroadcast(app, 0, new Intent(app, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE).send();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Waits for the reschedule, then requires the trigger to be a full hour ahead: for
        // example, now = 1000 needs a trigger of at least 3601000.
        Await.until(() -> alarms.peekNextScheduledAlarm() != null);
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= now + 3600000L);
    }

    @Test
    public void theAlarmDeploysSet1_10OverAnInstalled1_9() throws Exception {
        // As plain text "1.10" sorts before "1.9", so this deployment happens only if versions are
        // compared part by part, 10 against 9.
        File depot = installAndServe("1.9", "1.10");
        UserStore.addUser("7", "anna", "secret", null, null, null);

        Application app = RuntimeEnvironment.getApplication();
        PendingIntent.getBroadcast(app, 0, new Intent(app, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE).send();

        File common = new File(depot, "settings/common.xml");
        Await.until(() -> common.exists() && FileUtils.readFileToString(common, StandardCharsets.UTF_8).contains("1.10"));
    }

    /**
     * Installs depot at version installed, puts its configuration set at version served in the app's channel and
     * lets the server list depot at that version for anna.
     */
    private File installAndServe(String installed, String served) throws Exception {
        // The cache directory holds the working copy of the served set and its zip, kept apart
        // from the installed app folder.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Started first because the user registered below needs the gateway URL in its replication
        // details.
        String url = gateway.start("sync");
        File depot = AppFiles.INSTANCE.getAppFolder(new ObrolioApp("depot"));
        FileUtils.copyDirectory(new File(UpdateAlarmTest.class.getResource("/stock/depot").toURI()), depot);
        // The installed copy is the stock depot with only app_version overwritten, and app_version
        // is what the deployer compares.
        FileUtils.writeStringToFile(new File(depot, "settings/common.xml"), "<resources><string name=\"app_version\">" + installed + "</string></resources>", StandardCharsets.UTF_8);
        File set = new File(dir, "depot-" + served);
        // Copied from the folder just installed, so the served set differs from the installed one
        // only in app_version.
        FileUtils.copyDirectory(depot, set);
        FileUtils.writeStringToFile(new File(set, "settings/common.xml"), "<resources><string name=\"app_version\">" + served + "</string></resources>", StandardCharsets.UTF_8);
        File zip = new File(dir, "depot.zip");
        ZipUtil.pack(set, zip);
        Map<String, Object> document = ObrolioLauncherApplication.config.readValue(UpdateAlarmTest.class.getResource("/stock/depot-configset.json"), Map.class);
        document.put("version", served);
        // Version and channel replace the values from the stock JSON, and the zip is carried
        // inline as a Base64 attachment named depot.zip.
        document.put("channels", Collections.singletonList("app_depot"));
        document.put("_attachments", Collections.singletonMap("depot.zip", Map.of("content_type", "application/zip",
                "data", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(zip)))));
        // The document id includes the served version, so each test's set is stored as its own
        // document.
        gateway.send("PUT", "/depot-" + served, ObrolioLauncherApplication.config.writeValueAsString(document));

        // The server lists depot at the served version and returns the gateway URL with a session
        // cookie, which lets the sign-in lead on to replicating the set.
        server.addUser(Map.of("userId", 7, "userName", "anna", "password", "secret", "company", "acme",
                "applications", List.of(Map.of("name", "depot", "version", served)),
                "replicationDetails", Map.of("url", url, "replicationCookies", Map.of("SyncGatewaySession", "s1"))));
        // Set last, once the server is running, so the receiver reads the URL of a live server.
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, server.start());
        return depot;
    }
}
