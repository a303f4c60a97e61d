/*
 * Tests that run the "jobs" screen's actions end to end on a Robolectric launcher, checking what
 * those actions leave behind: request documents in the "forms" database, the shown rights, sorted
 * or plain list rows, a permission dialog, answers from a map server, media playback, a written
 * PDF, and typed variables. Each test starts from the same screen: the configuration set is
 * deployed twice, the second folder over the first, the launcher is started on it, and the rule's
 * user signs in. After each test the "forms" database is deleted, so counts such as "exactly one
 * report" start from an empty database.
 */
package com.obrolio.actions;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.datatypes.DtAssignment;
import com.obrolio.entities.datatypes.DtPointer;
import com.obrolio.server.SignIn;
import com.obrolio.standins.MapServer;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.couch.impl.CouchRequestStore;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AccessChecker;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnListView;
import com.talrovik.ag.storage.api.entity.requests.ModificationRequest;
import com.talrovik.ag.storage.api.entity.requests.ReportGeneratorRequest;
import com.couchbase.lite.QueryEnumerator;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Actions joined to the parts that do their work, from the launcher on: the screen "jobs" of the
 * test configuration set "forms" (src/test/resources/forms/forms with actions/forms over it).
 */
@RunWith(RobolectricTestRunner.class)
public class JoinedActionsTest {

    private LayoutActivity activity;

    /**
     * The rule's user is the one signed in before every test; its company is the value the report
     * test expects on the request.
     */
    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Before
    public void startJobs() throws Exception {
        // The order matters: the second deploy writes the action screens over the base forms set,
        // and swapping the two calls would leave the base files on top.
        StartActivityTest.deploy("/forms/forms", "forms");
        StartActivityTest.deploy("/actions/forms", "forms");
        activity = StartActivityTest.start(StartActivityTest.launchIntent("forms"));
        signIn.as(activity, "ada", "pw");
    }

    @After
    public void dropEntries() throws Exception {
        // Without this delete, persons inserted by one test would show up in the next test's
        // lists, and report requests would pile up across tests.
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").delete();
    }

    /**
     * The texts of the text views in the view, in order.
     */
    private static List<String> texts(View view) {
        // Collects the texts depth-first, parent before children. For example, a row group holding
        // two text views "Ada" and "Paris" gives ["Ada", "Paris"]. A view that is neither a
        // TextView nor a ViewGroup adds nothing.
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    @Test
    public void aReportIsRequestedAsAReadyRequestOfTheUser() throws Exception {
        type(activity, "reportName", "monthly");
        click(activity, "report");
        // read back as the request store reads requests (and the push filter sends ready ones)
        CouchRequestStore store = new CouchRequestStore("forms", StorageManager.getInstance().getDatabaseManager());
        List<ReportGeneratorRequest> reports = new ArrayList<ReportGeneratorRequest>();
        // Scans every document, because the report request's id is not known. Documents the store
        // does not read as a ReportGeneratorRequest are skipped.
        QueryEnumerator all = StorageManager.getInstance().getDatabaseManager().getDatabase("forms").createAllDocumentsQuery().run();
        while (all.hasNext()) {
            ModificationRequest request = store.getModificationRequest(all.next().getDocumentId());
            if (request instanceof ReportGeneratorRequest) {
                reports.add((ReportGeneratorRequest) request);
            }
        }
        // Exactly one request is expected: one click must write one request, and the database
        // starts empty.
        assertEquals(1, reports.size());
        assertEquals("monthly", reports.get(0).getReportId());
        // The report's params come from the screen's action definition, not from anything typed;
        // only the report id comes from the "reportName" field.
        assertEquals("pdf", reports.get(0).getParams());
        assertEquals("acme", reports.get(0).getCompany());
        assertTrue(reports.get(0).isReady());
    }

    /**
     * The person table as the server replicates it into the app's database.
     */
    private static void replicatePersonTable() throws Exception {
        // The JSON is stored as the document "person". After this,
        // StorageManager.getTable("person") resolves, and inserts and ACLs refer to that table.
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                JoinedActionsTest.class.getResource("/forms/person-table.json"), Map.class);
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").getDocument("person").putProperties(table);
    }

    @Test
    public void tableRightsFollowTheLaunchersRoles() throws Exception {
        replicatePersonTable();
        // ada has no rights on the person table
        click(activity, "rights");
        // An empty text means the rights action found no right for the signed-in user on the
        // person table.
        assertEquals("", ((TextView) view(activity, "rightsShown")).getText().toString());

        // cid may only read another table, docs: none on person
        signIn.addUser("{'userId':3,'userName':'cid','password':'pw','company':'acme','entryAcls':[{'tableId':'docs','appId':'forms','actions':['READ']}]}");
        activity.onBackPressed();
        signIn.as(activity, "cid", "pw");
        click(activity, "rights");
        // The user's READ right is on another table ("docs"), so it must not leak onto person.
        assertEquals("", ((TextView) view(activity, "rightsShown")).getText().toString());
        // nor does the launcher's role let cid in, which asks to read person
        assertFalse(AccessChecker.isAccessAllowed(activity.getCurrentUser()));

        // back on the sign-in screen, bea signs in, who may read it
        signIn.addUser("{'userId':2,'userName':'bea','password':'pw','company':'acme','entryAcls':[{'tableId':'"
                + StorageManager.getInstance().getTable("person").getId() + "','appId':'forms','actions':['READ']}]}");
        activity.onBackPressed();
        signIn.as(activity, "bea", "pw");
        click(activity, "rights");
        assertEquals("may read", ((TextView) view(activity, "rightsShown")).getText().toString());
    }

    @Test
    public void aClickOnTheListSortsItByNameLastFirst() throws Exception {
        replicatePersonTable();
        // The rows are inserted in an order that is neither ascending nor descending, so only a
        // real sort can produce the expected Cid, Bea, Ada.
        for (String name : Arrays.asList("Bea", "Ada", "Cid")) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("name", name);
            StorageManager.getInstance().insert("forms", "person", StorageManager.getInstance().getTable("person"), values, false);
        }
        click(activity, "toSorted");
        // The first click opens the screen. The sort runs only on this click on the list itself,
        // so reading the rows before it would test nothing.
        click(activity, "sortedPersons");
        ListView list = (ListView) ((GnListView) view(activity, "sortedPersons")).lstView;
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Takes the first text view of each row as the row's name.
            shown.add(texts(list.getChildAt(i)).get(0));
        }
        assertEquals(Arrays.asList("Cid", "Bea", "Ada"), shown);
    }

    @Test
    public void aListWithoutARowLayoutShowsItsColumnHeadersAndEachRowsValues() throws Exception {
        replicatePersonTable();
        for (String[] person : new String[][] {{"Ada", "Paris"}, {"Bea", "Lyon"}}) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("name", person[0]);
            values.put("city", person[1]);
            StorageManager.getInstance().insert("forms", "person", StorageManager.getInstance().getTable("person"), values, false);
        }
        click(activity, "toPlain");
        GnListView plain = view(activity, "plainPersons");
        // the header row comes before the list
        assertEquals(Arrays.asList("Name", "City"), texts(plain).subList(0, 2));
        ListView list = (ListView) plain.lstView;
        Set<List<String>> rows = new HashSet<List<String>>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        // The rows are compared as a set, so only their contents are checked, not their order.
        assertEquals(new HashSet<List<String>>(Arrays.asList(Arrays.asList("Ada", "Paris"), Arrays.asList("Bea", "Lyon"))), rows);
    }

    @Test
    public void theCameraIsAskedForOnOpeningAndADenialIsExplained() {
        // The camera request happens when the screen opens, with no click needed; the test only
        // reads the request the activity already made.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The explanation dialog is posted, so the looper must run before the latest dialog can be
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Please allow the camera in the settings to scan codes.", message.getText().toString());
    }

    /**
     * Runs the main looper until the view shows a text (a service answers on another thread).
     */
    private String awaitText(String id) throws InterruptedException {
        // Waits at most 100 rounds of 50 ms, about 5 seconds. After that the current text is
        // returned even if empty, so the caller's assertion fails instead of the test hanging.
        for (int i = 0; i < 100 && ((TextView) view(activity, id)).getText().length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((TextView) view(activity, id)).getText().toString();
    }

    @Test
    public void anAddressIsGeocodedADrivingDistanceMeasuredAndAPointsAddressLookedUpByTheMapServices() throws Exception {
        MapServer maps = new MapServer(new File(JoinedActionsTest.class.getResource("/actions/places.json").toURI()));
        try {
            // Both the geocoding and the routing preferences point at the same local server, which
            // answers from places.json.
            AgPreferences.putString("PREF_KEY_NOMINATIM_URL", maps.getUrl());
            AgPreferences.putString("PREF_KEY_OSRM_URL", maps.getUrl());
            type(activity, "address", "Nowhere Lane, Paris");
            click(activity, "geocode");
            // A fixed wait is used instead of awaitText: the expected answer here is an empty
            // latitude, which awaitText would wait out in full.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", ((TextView) view(activity, "latitude")).getText().toString());

            type(activity, "address", "Rue de Rivoli, Paris");
            click(activity, "geocode");
            assertEquals("48.8606111", awaitText("latitude"));
            assertEquals("2.3376440", ((TextView) view(activity, "longitude")).getText().toString());

            // The route ends are typed as "latitude:longitude", the same figures the geocoding
            // step returned.
            type(activity, "from", "48.8606111:2.3376440");
            type(activity, "to", "45.7578137:4.8320114");
            click(activity, "drive");
            assertEquals("392887", awaitText("distance"));

            click(activity, "lookUp");
            assertEquals("Rue de Rivoli", awaitText("street"));
            assertEquals("Paris", ((TextView) view(activity, "city")).getText().toString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server's port open for
            // later tests.
            maps.stop();
        }
    }

    @Test
    public void mediaOfTheAppsAssetsIsPlayedAndStopped() {
        String beep = AppFiles.INSTANCE.getAssetsFolder().child("beep.mp3").getAbsolutePath();
        // Registers a 1000 ms duration for the asset's data source, so the shadow player can
        // prepare and start it; an unregistered source would not play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(beep), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The same application-wide player is checked before and after each click, so both the
        // "play" and the "stopMedia" actions must act on it.
        MediaPlayer player = ObrolioLauncherApplication.getMediaPlayer();
        click(activity, "play");
        assertTrue(player.isPlaying());
        click(activity, "stopMedia");
        assertFalse(player.isPlaying());

        // The second play takes the file name from a field and finds it among the app's assets.
        type(activity, "sound", "beep.mp3");
        click(activity, "playSound");
        assertTrue(player.isPlaying());
        click(activity, "stopMedia");
    }

    @Test
    public void htmlIsWrittenAsAPdfAndTheCompletionActionsRun() throws Exception {
        type(activity, "html", "<html><body><p>Monthly report</p></body></html>");
        click(activity, "toPdf");
        // The action writes the PDF's path into "pdfPath"; the file is opened from there.
        File pdf = new File(((TextView) view(activity, "pdfPath")).getText().toString());
        try (PDDocument document = PDDocument.load(pdf)) {
            assertEquals("Monthly report", new PDFTextStripper().getText(document).trim());
        }
        // "pdfDone" is only set by the completion actions, so this checks they ran after the
        // conversion.
        assertEquals("converted", ((TextView) view(activity, "pdfDone")).getText().toString());
    }

    @Test
    public void pointersToEntriesAreAddedToAnAssignment() {
        type(activity, "memberId", "e1");
        type(activity, "memberName", "Ada");
        click(activity, "assign");
        type(activity, "memberId", "e2");
        type(activity, "memberName", "Bea");
        click(activity, "assign");
        DtPointer owner = (DtPointer) StorageManager.getInstance().getVariables().get("owner").getData().getValue();
        // "owner" holds the last pointer assigned, shown as "id : value".
        assertEquals("e2 : Bea", owner.toString());
        DtAssignment team = (DtAssignment) StorageManager.getInstance().getVariables().get("team").getData().getValue();
        // "team" keeps every assignment in order: index 0 is the first click, index 1 the second.
        assertEquals(2, team.size());
        assertEquals("e1", team.get(0).get(DtPointer.ID));
        assertEquals("Bea", team.get(1).get(DtPointer.VALUE));
        // a pointer to an entry that shows a number converts to that number
        type(activity, "memberName", "5");
        click(activity, "assign");
        click(activity, "ownerAsNumber");
        // A pointer whose value is "5" converts to the number 5, which the field shows with two
        // decimals.
        assertEquals("5.00", ((TextView) view(activity, "ownerNumber")).getText().toString());
    }
}
