/*
 * Robolectric tests that drive the app from its launch activity through to the screens it shows.
 * deploy copies a configuration set from the test resources into an app's folder. start builds
 * StartActivity, checks that it handed over to LayoutActivity and finished, and then builds that
 * LayoutActivity from the very intent it sent. view, type, click and screenId work only on the
 * screen the view pager currently shows, and type and click run the main looper afterwards so that
 * posted work has happened before the next assertion. The static helpers are public so other test
 * classes, such as the NFC tests, can reuse them.
 */
package com.obrolio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrolio.server.SignIn;
import com.obrolio.services.EmailService;
import com.obrolio.services.KioskService;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.GnEditText;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * The start (StartActivity to the first screen of an app), moving between screens, and broken
 * layouts, through the app's own classes from the launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * The rule's account (user ada, password pw) matches the name and password that the
     * default-app test passes to signIn.as.
     */
    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    /**
     * Puts a configuration set of the test resources where a deployed app lives (apps/<key>).
     */
    public static void deploy(String configSet, String key) throws Exception {
        // The resource must exist on the test classpath as a real directory: getResource returns
        // null otherwise and this line fails, and a resource inside a jar cannot be turned into a
        // File.
        File source = new File(StartActivityTest.class.getResource(configSet).toURI());
        // copyDirectory copies into the folder the app with this key is read from and overwrites
        // files of the same name, so a second deploy with the same key replaces them.
        FileUtils.copyDirectory(source, com.obrolio.storage2.AppFiles.INSTANCE.getAppFolder(new com.obrolio.entities.ObrolioApp(key)));
    }

    /**
     * Launches StartActivity and then the LayoutActivity it starts, as Android would.
     */
    public static LayoutActivity start(Intent intent) {
        // setup() runs the full create, start and resume cycle, so whatever StartActivity does on
        // launch has already happened when get() returns.
        StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // getNextStartedActivity removes and returns the intent StartActivity started; it is null
        // if nothing was started, and then the next line throws.
        Intent next = shadowOf(startActivity).getNextStartedActivity();
        assertEquals(LayoutActivity.class.getName(), next.getComponent().getClassName());
        // StartActivity only forwards: it must have finished itself, leaving LayoutActivity as the
        // only screen.
        assertTrue(startActivity.isFinishing());
        // Building LayoutActivity from the forwarded intent, not a fresh one, keeps every extra
        // that StartActivity put on it.
        return Robolectric.buildActivity(LayoutActivity.class, next).setup().get();
    }

    public static Intent launchIntent(String key) {
        // The action together with EXTRA_TEXT carrying the app key names the app to open; the
        // explicit class name makes the intent reach StartActivity directly.
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, key);
        return intent;
    }

    static String screenId(LayoutActivity activity) {
        // The screen's id sits in the current view's tag under "android:id" in its layout form,
        // e.g. "@+id/main", which is the form the tests compare against.
        return StringUtils2.getMapValue("android:id", activity.viewPager.getCurrentView().getTag());
    }

    /** The view of the screen shown, by its id. */
    public static <T extends View> T view(LayoutActivity activity, String id) {
        // idTable maps the layout's id strings to the int ids of the inflated views. The search
        // covers only the current screen, so a view of another screen is not found, and the cast
        // to T is unchecked.
        return (T) activity.viewPager.getCurrentView().findViewById(activity.idTable.get(id));
    }

    /** Types the text into the field of the screen shown. */
    public static void type(LayoutActivity activity, String id, String text) {
        ((GnEditText) view(activity, id)).getEditText().setText(text);
        // Idling runs the work that the text change posts to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void click(LayoutActivity activity, String id) {
        view(activity, id).performClick();
        // the click listener runs the action 50 ms later (WidgetListeners.ClickListener)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String latestDialogMessage() {
        // ShadowDialog keeps the most recently created dialog; the assertions make sure one exists
        // and is still on screen before its text is read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // android.R.id.message is the message view of an AlertDialog; another kind of dialog would
        // give null here.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startOpensTheFirstScreenOfTheNamedApp() throws Exception {
        deploy("/demo/demo", "demo");
        LayoutActivity demo = start(launchIntent("demo"));
        assertEquals("demo", com.obrolio.ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
        assertEquals("@+id/main", screenId(demo));
        TextView title = view(demo, "title");
        assertEquals("Welcome to the demo", title.getText().toString());
        // 0xFFFF0000 is opaque red in Android's ARGB colour ints.
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        // getTextSize gives pixels, and dividing by scaledDensity turns that back into sp, so the
        // layout asked for 24 sp (tolerance 0.01).
        assertEquals(24f, title.getTextSize() / demo.getResources().getDisplayMetrics().scaledDensity, 0.01f);
    }

    @Test
    public void startWithoutKeyOpensTheDefaultAppsFirstScreen() throws Exception {
        // An intent without EXTRA_TEXT names no app, so the launcher falls back to the app
        // "$defaultApp".
        LayoutActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        assertEquals("$defaultApp", com.obrolio.ObrolioLauncherApplication.getInstance().getCurrentApp().getAppId());
        // the launcher's sign-in, drawn
        assertEquals("@+id/login", screenId(activity));
        for (String id : new String[]{"userName", "password", "signIn"}) {
            // A width and height above zero show that the views were measured and laid out, not
            // just inflated.
            assertTrue(id, view(activity, id).getWidth() > 0 && view(activity, id).getHeight() > 0);
        }
        // the offline e-mail queue is sent from the start on
        assertEquals(EmailService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // signed in, the launcher's own main screen, drawn
        signIn.as(activity, "ada", "pw");
        // Idling lets the sign-in's posted work switch the screen before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("@+id/main", screenId(activity));
        assertTrue(view(activity, "noApp").getWidth() > 0 && view(activity, "noApp").getHeight() > 0);
    }

    @Test
    public void kioskModeStartsTheKioskServiceAndSwallowsBack() {
        start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        // commit() writes synchronously, so the kiosk activity built below reads kiosk mode as on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_KEY_KIOSK_MODE", true).commit();
        // the process was just restarted by the kiosk's once-per-boot exit (KioskActivity.onResume)
        AgPreferences.putLong("onBootKioskModeFixExecuted", System.currentTimeMillis());
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        // getAllStartedServices also holds services started earlier, such as the e-mail service,
        // so the check looks for the kiosk service anywhere in the list.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .anyMatch(service -> KioskService.class.getName().equals(service.getComponent().getClassName())));
        kiosk.onBackPressed();
        // In kiosk mode, back is swallowed and the activity stays open.
        assertFalse(kiosk.isFinishing());
    }

    @Test
    public void kioskGridOpensAsHomeAfterAStartWithAnAppKey() throws Exception {
        deploy("/demo/demo", "demo");
        start(launchIntent("demo"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_KEY_KIOSK_MODE", true).commit();
        AgPreferences.putLong("onBootKioskModeFixExecuted", System.currentTimeMillis());
        // KioskActivity is opened as the home screen, through a MAIN/HOME intent aimed at it
        // explicitly.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.setClassName(RuntimeEnvironment.getApplication(), KioskActivity.class.getName());
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, home).setup().get();
        // the settings button shows the default app's icon
        assertNotNull(((ImageView) kiosk.findViewById(com.obrolio.R.id.ivSettings)).getDrawable());
        assertFalse(kiosk.isFinishing());
    }

    @Test
    public void aKioskTileOfAnAppWithoutAStartScreenOpensNothing() {
        start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("PREF_KEY_KIOSK_MODE", true).commit();
        AgPreferences.putLong("onBootKioskModeFixExecuted", System.currentTimeMillis());
        // a sibling app with no launcher activity, e.g. one of services only
        PackageInfo tool = new PackageInfo();
        tool.packageName = "com.obrolio.tool";
        tool.applicationInfo = new ApplicationInfo();
        tool.applicationInfo.packageName = tool.packageName;
        tool.applicationInfo.nonLocalizedLabel = "Tool";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tool);
        // The icon lets the tile be drawn like that of any other installed app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(tool.packageName, new ColorDrawable(Color.BLUE));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        home.setClassName(RuntimeEnvironment.getApplication(), KioskActivity.class.getName());
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class, home).setup().get();
        ViewGroup tiles = kiosk.findViewById(com.obrolio.R.id.llApps);
        View tile = tiles.getChildAt(tiles.getChildCount() - 1); // the app folders' tiles come first
        assertEquals("Tool", ((TextView) tile.findViewById(com.obrolio.R.id.txtAppName)).getText().toString());
        // Clicking the tile's llApp view is what would start the app; with no launch activity,
        // nothing may be started and the kiosk stays open.
        tile.findViewById(com.obrolio.R.id.llApp).performClick();
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        assertFalse(kiosk.isFinishing());
    }

    @Test
    public void toLayoutClickOpensTheLayoutAndBackReturns() throws Exception {
        deploy("/demo/demo", "demo");
        LayoutActivity activity = start(launchIntent("demo"));

        // toDetails on the main screen switches the pager to the details layout within the same
        // activity.
        click(activity, "toDetails");
        assertEquals("@+id/details", screenId(activity));
        TextView text = view(activity, "detailsText");
        assertEquals("Details screen", text.getText().toString());

        // Back from a second layout returns to the previous layout instead of finishing the
        // activity.
        activity.onBackPressed();
        assertEquals("@+id/main", screenId(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void italicTextInAHorizontalStripAndCenteredTextBelowItAreShown() throws Exception {
        deploy("/layouts/texts", "texts");
        LayoutActivity activity = start(launchIntent("texts"));

        assertEquals("@+id/main", screenId(activity));
        TextView quote = view(activity, "quote");
        assertEquals("A quote", quote.getText().toString());
        // BOLD_ITALIC is a different style value, so a bold italic typeface would fail this check.
        assertEquals(Typeface.ITALIC, quote.getTypeface().getStyle());
        // quote's parent is the strip, while note's parent below is main itself, so the nesting of
        // the layout is kept.
        assertEquals(view(activity, "strip"), quote.getParent());
        TextView note = view(activity, "note");
        assertEquals(view(activity, "main"), note.getParent());
        // Gravity.CENTER combines horizontal and vertical centring; text centred only one way
        // would fail.
        assertEquals(Gravity.CENTER, note.getGravity());
    }

    @Test
    public void brokenLayoutsGiveTheInflatersErrorAndTheAppKeepsRunning() throws Exception {
        deploy("/demo/demo", "demo");
        LayoutActivity activity = start(launchIntent("demo"));

        // a duplicate id: the layout is refused with a dialog, the first screen stays
        click(activity, "toBroken");
        // The message names the layout file and the repeated attribute exactly as written in it.
        String duplicate = latestDialogMessage();
        assertEquals("The layout @layout/c_broken.xml holds an id twice: android:id=\"@+id/same\"", duplicate);
        // The refused layout leaves the pager on main.
        assertEquals("@+id/main", screenId(activity));

        // an unknown attribute: reported, logged, and the rest of the layout is shown
        click(activity, "toUnknown");
        // Unlike the duplicate id, an unknown attribute does not stop the switch: the pager moves
        // to the unknown layout.
        assertEquals("@+id/unknown", screenId(activity));
        TextView odd = view(activity, "odd");
        assertEquals("still shown", odd.getText().toString());
        // The report names the widget class and the attribute with its value, and it is still
        // showing after the screen has switched.
        assertEquals("METHOD NOT FOUND: android.widget.TextView.android:frobnicate: yes", latestDialogMessage());
        assertFalse(activity.isFinishing());
    }
}
