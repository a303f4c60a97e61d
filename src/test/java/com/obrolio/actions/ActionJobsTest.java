package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.server.SignIn;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.widgets.GnEditText;
import com.obrolio.widgets.GnListView;
import com.talrovik.ag.storage.api.forms.QueryType;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.time.Duration;

/**
 * The jobs of configured actions, from the launcher on: a form screen and a list screen of the
 * test configuration set "forms" (src/test/resources/issue9/forms).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionJobsTest {

    private LayoutActivity activity;

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Before
    public void startForms() throws Exception {
        File source = new File(ActionJobsTest.class.getResource("/issue9/forms").toURI());
        FileUtils.copyDirectory(source, new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/forms"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "forms");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // entries are written in the name of the user who signs in on the app's sign-in screen
        signIn.as(activity, "ada", "pw");
    }

    @After
    public void dropEntries() throws Exception {
        // the app's database lives on between the tests of this class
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
        // a click runs its actions 50 ms later (WidgetListeners.ClickListener)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The person table as the server replicates it into the app's database.
     */
    private static void replicatePersonTable() throws Exception {
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                ActionJobsTest.class.getResource("/issue9/person-table.json"), Map.class);
        StorageManager.getInstance().getDatabaseManager().getDatabase("forms").getDocument("person").putProperties(table);
    }

    /**
     * The app's query of all persons (queries.xml).
     */
    private static List<Map<String, GnValue>> persons() {
        return StorageManager.getInstance().executeQuery(new ArrayList<Object>(Arrays.asList("person")), null, "allPersons", null,
                QueryType.REGULAR, null).getRows();
    }

    private static String text(Map<String, GnValue> row, String column) {
        return ((DtText) row.get(column).getValue()).getText();
    }

    @Test
    public void aFormIsSavedAsAnEntryOnlyWithItsRequiredField() throws Exception {
        replicatePersonTable();
        type("personCity", "Paris");
        click("save");
        assertEquals("Please enter a name", ((GnEditText) view("personName")).getEditText().getError().toString());
        assertEquals(0, persons().size());

        type("personName", "Ada");
        click("save");
        List<Map<String, GnValue>> rows = persons();
        assertEquals(1, rows.size());
        assertEquals("Ada", text(rows.get(0), "name"));
        assertEquals("Paris", text(rows.get(0), "city"));
    }

    /**
     * Saves Ada of Paris, lists the persons and picks the first row; returns the list.
     */
    private ListView saveListAndPick() throws Exception {
        replicatePersonTable();
        type("personName", "Ada");
        type("personCity", "Paris");
        click("save");
        click("toList");
        ListView list = (ListView) ((GnListView) view("persons")).lstView;
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list;
    }

    @Test
    public void aListedEntryPickedFillsTheForm() throws Exception {
        ListView list = saveListAndPick();
        assertEquals(1, list.getCount());
        assertEquals("Ada", ((GnEditText) view("personName")).getEditText().getText().toString());
        assertEquals("Paris", ((GnEditText) view("personCity")).getEditText().getText().toString());
        assertEquals(text(persons().get(0), "_id"), ((TextView) view("entryId")).getText().toString());
    }

    @Test
    public void aPickedEntryIsUpdatedAndDeleted() throws Exception {
        saveListAndPick();
        type("personCity", "Lyon");
        click("update");
        List<Map<String, GnValue>> rows = persons();
        assertEquals(1, rows.size());
        assertEquals("Lyon", text(rows.get(0), "city"));

        click("delete");
        assertEquals(0, persons().size());
    }

    @Test
    public void withoutAPickedEntryUpdateAndDeleteChangeNothing() throws Exception {
        replicatePersonTable();
        type("personName", "Ada");
        type("personCity", "Paris");
        click("save");
        type("personCity", "Lyon");
        click("update");
        click("delete");
        List<Map<String, GnValue>> rows = persons();
        assertEquals(1, rows.size());
        assertEquals("Paris", text(rows.get(0), "city"));
    }

    @Test
    public void aVariableSetFromAFieldIsShownInATextView() {
        type("personName", "Ada");
        click("greet");
        assertEquals("Ada", ((TextView) view("greeting")).getText().toString());
    }
}
