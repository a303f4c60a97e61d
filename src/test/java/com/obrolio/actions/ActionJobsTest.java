/*
 * Drives the launcher under Robolectric through a configured form screen and list screen, and
 * checks what the configured actions do to the app's database. It covers saving only once the
 * required field is filled, picking a listed entry back into the form, updating and deleting only
 * a picked entry, and copying a field into a shown variable. Each test starts from a fresh deploy
 * and sign-in in startForms and seeds the person table where it needs it. It drives views by id
 * through StartActivityTest's helpers and reads stored rows back with the allPersons query.
 * dropEntries deletes the database afterwards, so no entry carries over.
 */
package com.obrolio.actions;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.server.SignIn;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.talrovik.ag.storage.api.forms.QueryType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.time.Duration;

/**
 * The jobs of configured actions, from the launcher on: a form screen and a list screen of the
 * test configuration set "forms" (src/test/resources/forms/forms).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {

    private LayoutActivity activity;

    /**
     * Supplies the single account that startForms signs in with; signIn.as must use the same user
     * name and password.
     */
    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Before
    public void startForms() throws Exception {
        // The configuration set is deployed before the activity starts, since the launch intent
        // names it.
        StartActivityTest.deploy("/forms/forms", "forms");
        activity = StartActivityTest.start(StartActivityTest.launchIntent("forms"));
        // entries are written in the name of the user who signs in on the app's sign-in screen
        signIn.as(activity, "ada", "pw");
    }

    @After
    public void dropEntries() throws Exception {
        // the app's database lives on between the tests of this class
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").delete();
    }

    /**
     * The person table as the server replicates it into the app's database.
     */
    private static void replicatePersonTable() throws Exception {
        // The table definition is read with the app's own JSON mapper and stored as the document
        // with id person, so StorageManager finds the table as it would after replication.
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                ActionJobsTest.class.getResource("/forms/person-table.json"), Map.class);
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").getDocument("person").putProperties(table);
    }

    /**
     * The app's query of all persons (queries.xml).
     */
    private static List<Map<String, GnValue>> persons() {
        // Runs the named query over the person table with the remaining arguments left null, and
        // returns its rows as one map per entry, keyed by column id.
        return StorageManager.getInstance().executeQuery(new ArrayList<Object>(Arrays.asList("person")), null, "allPersons", null,
                QueryType.REGULAR, null).getRows();
    }

    private static String text(Map<String, GnValue> row, String column) {
        // Assumes the column holds a text value. A missing column throws NullPointerException, and
        // any other value type throws ClassCastException.
        return ((DtText) row.get(column).getValue()).getText();
    }

    @Test
    public void aFormIsSavedAsAnEntryOnlyWithItsRequiredField() throws Exception {
        // Seeded first so that the save has the person table to write into.
        replicatePersonTable();
        type(activity, "personCity", "Paris");
        click(activity, "save");
        // With only the city typed, save puts the required-field error on the name field and
        // writes nothing, so the query still finds zero rows.
        assertEquals("Please enter a name", ((GnEditText) view(activity, "personName")).getEditText().getError().toString());
        assertEquals(0, persons().size());

        type(activity, "personName", "Ada");
        click(activity, "save");
        List<Map<String, GnValue>> rows = persons();
        // Once the name is filled, the same click stores exactly one entry holding both typed
        // fields.
        assertEquals(1, rows.size());
        assertEquals("Ada", text(rows.get(0), "name"));
        assertEquals("Paris", text(rows.get(0), "city"));
    }

    /**
     * Saves Ada of Paris, lists the persons and picks the first row; returns the list.
     */
    private ListView saveListAndPick() throws Exception {
        replicatePersonTable();
        type(activity, "personName", "Ada");
        type(activity, "personCity", "Paris");
        click(activity, "save");
        click(activity, "toList");
        ListView list = (ListView) ((GnListView) view(activity, "persons")).lstView;
        // Clicks the first child view, so the list must already be laid out with at least one row;
        // on an empty list getChildAt returns null.
        list.getChildAt(0).performClick();
        // Advances the main looper by 100 ms of looper time so the pick's posted work runs before
        // the caller reads the form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    @Test
    public void aListedEntryPickedFillsTheForm() throws Exception {
        ListView list = saveListAndPick();
        assertEquals(1, list.getCount());
        assertEquals("Ada", ((GnEditText) view(activity, "personName")).getEditText().getText().toString());
        assertEquals("Paris", ((GnEditText) view(activity, "personCity")).getEditText().getText().toString());
        // Picking also carries the stored row's _id into the entryId view.
        assertEquals(text(persons().get(0), "_id"), ((TextView) view(activity, "entryId")).getText().toString());
    }

    @Test
    public void aPickedEntryIsUpdatedAndDeleted() throws Exception {
        saveListAndPick();
        type(activity, "personCity", "Lyon");
        // Update rewrites the picked entry in place: there is still one row, now with the new
        // city.
        click(activity, "update");
        List<Map<String, GnValue>> rows = persons();
        assertEquals(1, rows.size());
        assertEquals("Lyon", text(rows.get(0), "city"));

        // Delete removes that same entry, leaving the query empty.
        click(activity, "delete");
        assertEquals(0, persons().size());
    }

    @Test
    public void withoutAPickedEntryUpdateAndDeleteChangeNothing() throws Exception {
        replicatePersonTable();
        type(activity, "personName", "Ada");
        type(activity, "personCity", "Paris");
        click(activity, "save");
        // No entry was picked after the save, so the following update and delete must both leave
        // the saved row as it was.
        type(activity, "personCity", "Lyon");
        click(activity, "update");
        click(activity, "delete");
        List<Map<String, GnValue>> rows = persons();
        assertEquals(1, rows.size());
        assertEquals("Paris", text(rows.get(0), "city"));
    }

    @Test
    public void aVariableSetFromAFieldIsShownInATextView() {
        type(activity, "personName", "Ada");
        click(activity, "greet");
        assertEquals("Ada", ((TextView) view(activity, "greeting")).getText().toString());
    }
}
