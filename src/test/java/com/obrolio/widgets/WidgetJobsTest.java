/*
 * Exercises the input widgets of the "widgets" screen from the launcher on: before each test,
 * startWidgets deploys the configuration set, signs in and clicks through to the screen. Values
 * are set on the Android views the widgets wrap and read back as actions read them, through
 * Action2.findTarget and ValueConverter, as "DATATYPE value" strings, so one map comparison covers
 * every widget. Further tests cover the saved-state round trip through WidgetState, IBAN
 * validation, phone formatting, the signature pad in a CaptureSignature activity built on its own,
 * and the email dialog. Clicks, filters and validators are posted to the main looper, hence the
 * many idle() calls.
 */
package com.obrolio.widgets;

import static com.obrolio.activities.StartActivityTest.click;
import static com.obrolio.activities.StartActivityTest.type;
import static com.obrolio.activities.StartActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.R;
import com.obrolio.actions.Action2;
import com.obrolio.activities.CaptureSignature;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.entities.datatypes.DtMedia;
import com.obrolio.server.SignIn;
import com.obrolio.storage.GnValue;
import com.obrolio.storage.StorageManager;
import com.obrolio.storage.ValueConverter;
import com.obrolio.storage.database2.WidgetState;
import com.obrolio.utils.ViewUtils2;
import com.obrolio.widgets.internal.TimePicker;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The jobs of the input widgets, from the launcher on: the screen of the test configuration set
 * "widgets" (src/test/resources/widgets/widgets).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetJobsTest {

    /**
     * Set afresh by startWidgets before each test; every helper reads it.
     */
    private LayoutActivity activity;

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Before
    public void startWidgets() throws Exception {
        StartActivityTest.deploy("/widgets/widgets", "widgets");
        activity = StartActivityTest.start(StartActivityTest.launchIntent("widgets"));
        signIn.as(activity, "ada", "pw");
        click(activity, "toWidgets");
    }

    /**
     * Runs what is due within 100 ms: a click's actions, validators bound after inflation.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The widget's value as an action reads it (a target "@+id/..." through ValueConverter).
     */
    private GnValue read(String id) {
        // The target is searched only within the pager's current view, so widgets on other screens
        // are not found.
        return ValueConverter.toGnValue(Action2.findTarget(activity.viewPager.getCurrentView(), "@+id/" + id));
    }

    /**
     * Keeps the ids' order in a LinkedHashMap; each value joins datatype and text with a space,
     * e.g. "TEXT Rome". Each widget is read twice, once per part.
     */
    private Map<String, String> read(Iterable<String> ids) {
        Map<String, String> values = new LinkedHashMap<>();
        for (String id : ids) {
            values.put(id, read(id).getDatatype() + " " + read(id).valueToString());
        }
        return values;
    }

    @Test
    public void inputWidgetsTakeTheUsersValuesAndRestoreThemFromSavedState() throws Exception {
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(
                WidgetJobsTest.class.getResource("/widgets/city-table.json"), Map.class);
        // The city table is stored as the document "city" in the app's database before cities are
        // added to it.
        StorageManager.getInstance().getDatabaseManager().getDatabase("widgets").getDocument("city").putProperties(table);
        // After two rounds, the city field still holds the last typed "Rome", as the expected map
        // shows.
        for (String city : new String[] {"Paris", "Rome"}) {
            type(activity, "city", city);
            click(activity, "addCity");
        }
        click(activity, "loadCities");

        ((GnDropDown) view(activity, "home")).setSelection(2); // after the empty entry: Paris, Rome
        AutoCompleteTextView destination = ((GnAutoCompleteTextView) view(activity, "destination")).getAutoCompleteTextView();
        destination.setText("Pa");
        // Polls up to 100 rounds of a 10 ms sleep plus idle() until "Pa" leaves exactly one
        // suggestion, Paris; after 100 rounds it goes on regardless.
        for (int i = 0; i < 100 && destination.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10); // the suggestions are filtered on a thread of their own
            idle();
        }
        // The list is shown and idled first, so selection 0 is the suggestion now shown and
        // completion writes "Paris".
        destination.showDropDown();
        idle();
        destination.setListSelection(0);
        destination.performCompletion();
        click(activity, "returnTrip");
        // Clicking "aisle" is what gives the widget "seat" its value, read below as "TEXT Aisle".
        click(activity, "aisle");
        ((GnDatePicker) view(activity, "day")).updateDate(2024, 2, 15);
        ((DatePicker) view(activity, "departure").findViewById(R.id.dpDate)).updateDate(2024, 2, 16);
        ((TimePicker) view(activity, "departure").findViewById(R.id.dpTime)).setCurrentHour(8);
        ((TimePicker) view(activity, "departure").findViewById(R.id.dpTime)).setCurrentMinute(45);
        ((GnTimePicker) view(activity, "arrival")).setCurrentHour(11);
        ((GnTimePicker) view(activity, "arrival")).setCurrentMinute(5);

        // Months are zero-based in the pickers and in GregorianCalendar, so 2 is March; dates
        // compare as epoch millis in the default time zone.
        Map<String, String> entered = new LinkedHashMap<>();
        entered.put("city", "TEXT Rome");
        entered.put("home", "TEXT Rome");
        entered.put("destination", "TEXT Paris");
        entered.put("returnTrip", "STATUS true");
        entered.put("seat", "TEXT Aisle");
        entered.put("day", "DATE " + new GregorianCalendar(2024, 2, 15).getTimeInMillis());
        entered.put("departure", "DATETIME " + new GregorianCalendar(2024, 2, 16, 8, 45).getTimeInMillis());
        // A time alone is read on 1 January 1970.
        entered.put("arrival", "TIME " + new GregorianCalendar(1970, 0, 1, 11, 5).getTimeInMillis());
        assertEquals(entered, read(entered.keySet()));

        // saved, then shown again on fresh widgets and restored
        WidgetState.saveCurrentLayout(activity);
        // reload rebuilds the screens, so sign-in and navigation run again; restoreLayout then
        // gets the pager's current item index.
        activity.reload();
        signIn.as(activity, "ada", "pw");
        click(activity, "toWidgets");
        WidgetState.restoreLayout(activity, activity.viewPager.getCurrentItem());
        idle();
        // The same map must come back, so every widget's state survived.
        assertEquals(entered, read(entered.keySet()));
    }

    @Test
    public void bankDetailsWithABadIbanFailValidationWithItsMessage() {
        GnBankDetails account = view(activity, "account");
        account.getGnEditTextBIC().getEditText().setText("COBADEFFXXX");
        // Differs from the IBAN accepted below only in its last digit.
        account.getGnEditTextIBAN().getEditText().setText("DE89 3704 0044 0532 0130 01");
        // Validation is posted to the looper, so getError is read only after idle().
        idle();
        assertEquals("The IBAN is not valid", String.valueOf(account.getGnEditTextIBAN().getEditText().getError()));

        account.getGnEditTextIBAN().getEditText().setText("DE89 3704 0044 0532 0130 00");
        idle();
        assertNull(account.getGnEditTextIBAN().getEditText().getError());
        assertNull(account.getGnEditTextBIC().getEditText().getError());
    }

    @Test
    public void digitsTypedAtTheStartOfAPhoneNumberStayInTheOrderTyped() {
        idle(); // the field's watchers are bound 50 ms after the screen is shown
        EditText phone = ((GnEditText) view(activity, "phone")).getEditText();
        for (char key : "1234/5".toCharArray()) { // typed at the cursor; the slash ends the formatting
            // Each insert at the selection moves the cursor past the new character, as typing
            // does.
            phone.getText().insert(phone.getSelectionStart(), String.valueOf(key));
        }
        phone.setSelection(0); // the area code forgotten
        for (char key : "03".toCharArray()) {
            phone.getText().insert(phone.getSelectionStart(), String.valueOf(key));
        }
        // "0" then "3" typed at position 0 must read "03", so formatting must not move the cursor
        // back to the start.
        assertEquals("031234/5", phone.getText().toString());
    }

    /**
     * Clicks the signature widget, draws a stroke on the pad it opens, clicks OK and hands the
     * result back to the screen that asked for it.
     */
    public static void sign(LayoutActivity activity, String id) {
        click(activity, id);
        // The click starts an activity for result; Robolectric records the request, and its intent
        // builds the pad activity.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class, request.intent).setup().get();
        // Found by position: the content view's first child holds the pad at index 0 and a button
        // row at index 1, whose second button is OK; a changed pad layout breaks these indexes.
        ViewGroup layout = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        View pad = layout.getChildAt(0); // a stroke on the pad, then OK
        // Down at (10,10), move to (60,40), up at (90,20), at 0, 10 and 20 ms: one stroke, so
        // there is a drawing to save.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 20, 0));
        ((ViewGroup) layout.getChildAt(1)).getChildAt(1).performClick();
        assertTrue(capture.isFinishing());
        // The result goes back with the request's own intent, together with the pad's result code
        // and data.
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    @Test
    public void aCapturedSignatureShowsInItsWidget() {
        sign(activity, "signature");
        GnCaptureSignature signature = view(activity, "signature");
        // The value is a DtMedia whose first address is a file path; the file must exist.
        String file = ((DtMedia) read("signature").getValue()).getMediaAddress().get(0).getMediaAddress();
        assertTrue(new File(file).isFile());
        assertNotNull(signature.getDrawable());
    }

    @Test
    public void anAddressAddedInTheEmailDialogIsListedThere() {
        // The manage control inside the contacts widget opens the dialog.
        view(activity, "contacts").findViewById(R.id.etEmailManage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etEmailDialogName)).setText("Ada");
        ((EditText) dialog.findViewById(R.id.etEmailDialogAddress)).setText("ada@example.org");
        dialog.findViewById(R.id.btnEmailDialogAdd).performClick();
        idle();
        ListView list = dialog.findViewById(R.id.lstEmailDialogAddresses);
        // One add must give exactly one row in the list.
        assertEquals(1, list.getChildCount());
        TextView address = (TextView) ViewUtils2.getViewsByIds((ViewGroup) list.getChildAt(0),
                Collections.singleton("etEmailRowAddress")).get("etEmailRowAddress");
        assertEquals("ada@example.org", address.getText().toString());
    }
}
