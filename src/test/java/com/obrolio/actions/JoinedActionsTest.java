package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.server.SignIn;
import com.obrolio.standins.MapServer;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.couch.impl.CouchRequestStore;
import com.obrolio.storage2.AppFiles;
import com.obrolio.widgets.GnEditText;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnListView;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.couchbase.lite.QueryEnumerator;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Actions joined to the parts that do their work, from the launcher on: the screen "jobs" of the
 * test configuration set "forms" (src/test/resources/issue9/forms with issue18/forms over it).
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedActionsTest {

    private LayoutActivity activity;

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Before
    public void startJobs() throws Exception {
        File app = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/forms");
        FileUtils.copyDirectory(new File(JoinedActionsTest.class.getResource("/issue9/forms").toURI()), app);
        FileUtils.copyDirectory(new File(JoinedActionsTest.class.getResource("/issue18/forms").toURI()), app);
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "forms");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        signIn.as(activity, "ada", "pw");
    }

    @After
    public void dropEntries() throws Exception {
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").delete();
    }

    private View view(String id) {
        return activity.viewPager.getCurrentView().findViewById(activity.idTable.get(id));
    }

    private void type(String id, String text) {
        ((GnEditText) view(id)).getEditText().setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(String id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The text of the first text view in the row.
     */
    private static String firstText(View row) {
        if (row instanceof TextView) {
            return ((TextView) row).getText().toString();
        }
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            String text = firstText(((ViewGroup) row).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void aReportIsRequestedAsAReadyRequestOfTheUser() throws Exception {
        type("reportName", "monthly");
        click("report");
        // read back as the request store reads requests (and the push filter sends ready ones)
        CouchRequestStore store = new CouchRequestStore("forms", StorageManager.getInstance().getDatabaseManager());
        List<ReportGeneratorRequest> reports = new ArrayList<ReportGeneratorRequest>();
        QueryEnumerator all = StorageManager.getInstance().getDatabaseManager().getDatabase("forms").createAllDocumentsQuery().run();
        while (all.hasNext()) {
            ModificationRequest request = store.getModificationRequest(all.next().getDocumentId());
            if (request instanceof ReportGeneratorRequest) {
                reports.add((ReportGeneratorRequest) request);
            }
        }
        assertEquals(1, reports.size());
        assertEquals("monthly", reports.get(0).getReportId());
        assertEquals("pdf", reports.get(0).getParams());
        assertEquals("acme", reports.get(0).getCompany());
        assertTrue(reports.get(0).isReady());
    }

    /**
     * The person table as the server replicates it into the app's database.
     */
    private static void replicatePersonTable() throws Exception {
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                JoinedActionsTest.class.getResource("/issue9/person-table.json"), Map.class);
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").getDocument("person").putProperties(table);
    }

    @Test
    public void tableRightsFollowTheLaunchersRoles() throws Exception {
        replicatePersonTable();
        // ada has no rights on the person table
        click("rights");
        assertEquals("", ((TextView) view("rightsShown")).getText().toString());

        // back on the sign-in screen, bea signs in, who may read it
        signIn.addUser("{'userId':2,'userName':'bea','password':'pw','company':'acme','entryAcls':[{'tableId':'"
                + StorageManager.getInstance().getTable("person").getId() + "','appId':'forms','actions':['READ']}]}");
        activity.onBackPressed();
        signIn.as(activity, "bea", "pw");
        click("rights");
        assertEquals("may read", ((TextView) view("rightsShown")).getText().toString());
    }

    @Test
    public void aClickOnTheListSortsItByNameLastFirst() throws Exception {
        replicatePersonTable();
        for (String name : Arrays.asList("Bea", "Ada", "Cid")) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("name", name);
            StorageManager.getInstance().insert("forms", "person", StorageManager.getInstance().getTable("person"), values, false);
        }
        click("toSorted");
        click("sortedPersons");
        ListView list = (ListView) ((GnListView) view("sortedPersons")).lstView;
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(firstText(list.getChildAt(i)));
        }
        assertEquals(Arrays.asList("Cid", "Bea", "Ada"), shown);
    }

    @Test
    public void theCameraIsAskedForOnOpeningAndADenialIsExplained() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please allow the camera in the settings to scan codes.", message.getText().toString());
    }

    /**
     * Runs the main looper until the view shows a text (a service answers on another thread).
     */
    private String awaitText(String id) throws InterruptedException {
        for (int i = 0; i < 100 && ((TextView) view(id)).getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void anAddressIsGeocodedAndADrivingDistanceMeasuredByTheMapServices() throws Exception {
        MapServer maps = new MapServer(new File(JoinedActionsTest.class.getResource("/issue18/places.json").toURI()));
        try {
            AgPreferences.putString("PREF_KEY_NOMINATIM_URL", maps.getUrl());
            AgPreferences.putString("PREF_KEY_OSRM_URL", maps.getUrl());
            type("address", "Nowhere Lane, Paris");
            click("geocode");
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", ((TextView) view("latitude")).getText().toString());

            type("address", "Rue de Rivoli, Paris");
            click("geocode");
            assertEquals("48.8606111", awaitText("latitude"));
            assertEquals("2.3376440", ((TextView) view("longitude")).getText().toString());

            type("from", "48.8606111:2.3376440");
            type("to", "45.7578137:4.8320114");
            click("drive");
            assertEquals("392887", awaitText("distance"));
        } finally {
            maps.stop();
        }
    }

    @Test
    public void mediaOfTheAppsAssetsIsPlayedAndStopped() {
        String beep = AppFiles.INSTANCE.getAssetsFolder().child("beep.mp3").getAbsolutePath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beep), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = ObrolioLauncherApplication.getMediaPlayer();
        click("play");
        assertTrue(player.isPlaying());
        click("stopMedia");
        assertFalse(player.isPlaying());

        type("sound", "beep.mp3");
        click("playSound");
        assertTrue(player.isPlaying());
        click("stopMedia");
    }

    @Test
    public void htmlIsWrittenAsAPdfAndTheCompletionActionsRun() throws Exception {
        type("html", "<html><body><p>Monthly report</p></body></html>");
        click("toPdf");
        File pdf = new File(((TextView) view("pdfPath")).getText().toString());
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals("Monthly report", new PDFTextStripper().getText(document).trim());
        }
        assertEquals("converted", ((TextView) view("pdfDone")).getText().toString());
    }

    @Test
    public void pointersToEntriesAreAddedToAnAssignment() {
        type("memberId", "e1");
        type("memberName", "Ada");
        click("assign");
        type("memberId", "e2");
        type("memberName", "Bea");
        click("assign");
        DtPointer owner = (DtPointer) StorageManager.getInstance().getVariables().get("owner").getData().getValue();
        assertEquals("e2 : Bea", owner.toString());
        DtAssignment team = (DtAssignment) StorageManager.getInstance().getVariables().get("team").getData().getValue();
        assertEquals(2, team.size());
        assertEquals("e1", team.get(0).get(DtPointer.ID));
        assertEquals("Bea", team.get(1).get(DtPointer.VALUE));
    }
}
