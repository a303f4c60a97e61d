/*
 * Renders one screen of the app without a device. It may copy a configuration set folder into the
 * files dir under the app key and point the server URL preference at an AppServerStandIn. It then
 * starts StartActivity and builds the LayoutActivity it asks for, and may type a user name and
 * password and click sign-in. Finally it prints the view tree under the view pager and draws the
 * decor view into a 480×800 PNG. All inputs are system properties, so with none set it shows the
 * plain launcher.
 */
package com.obrolio.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrolio.server.AppServerStandIn;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.utils.AgPreferences;
import com.obrolio.utils.StringUtils2;
import com.obrolio.widgets.GnEditText;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command: launches StartActivity as the launcher does (with -Dobrolio.app=KEY as
 * OBROLIO_LAUNCH_ACTION and that app key; -Dobrolio.configSet=FOLDER first deploys that configuration
 * set folder as the app), prints the screen it shows and writes it to -Dobrolio.png (target/screen.png).
 * -Dobrolio.server=USERS_FILE starts the app server's stand-in (stubs/com/obrolio/server) with that
 * users file and points PREF_KEY_SERVER_URL at it; -Dobrolio.signIn=NAME:PASSWORD then signs in on
 * the sign-in screen as a user types and clicks, and shows the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        String app = System.getProperty("obrolio.app");
        String configSet = System.getProperty("obrolio.configSet");
        // The folder is copied only when both the key and the folder are given; a folder without a
        // key is ignored.
        if (app != null && configSet != null) {
            FileUtils.copyDirectory(new File(configSet), new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/" + app));
        }
        String users = System.getProperty("obrolio.server");
        if (users != null) {
            AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, new AppServerStandIn(new File(users)).start());
        }
        // Without an app key the MAIN action opens the launcher itself; with one, the launch
        // action and EXTRA_TEXT select that app.
        Intent intent = new Intent(app != null ? "com.obrolio.OBROLIO_LAUNCH_ACTION" : Intent.ACTION_MAIN);
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        if (app != null) {
            intent.putExtra(Intent.EXTRA_TEXT, app);
        }
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        // visible() attaches the window, so the decor view can be measured and drawn below.
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().visible().get();

        String signIn = System.getProperty("obrolio.signIn");
        if (signIn != null) {
            // The layout id before the click; a different id later means sign-in moved on. The
            // value is split at its first colon, so a password may contain colons but a name may
            // not, and a value without a colon makes substring throw.
            int login = activity.getCurrentLayoutId();
            ((GnEditText) activity.viewPager.getCurrentView().findViewById(activity.idTable.get("userName"))).getEditText().setText(signIn.substring(0, signIn.indexOf(':')));
            ((GnEditText) activity.viewPager.getCurrentView().findViewById(activity.idTable.get("password"))).getEditText().setText(signIn.substring(signIn.indexOf(':') + 1));
            activity.viewPager.getCurrentView().findViewById(activity.idTable.get("signIn")).performClick();
            // Waits at most 200 × 100 ms = 20 s of real time, idling the looper 100 ms each round
            // so replies posted to the main thread are handled.
            for (int i = 0; i < 200 && activity.getCurrentLayoutId() == login; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }

        View root = activity.getWindow().getDecorView();
        // Printed from the view pager, not the decor view, so only the app's layout tree is
        // listed.
        print(activity.viewPager, "");

        // A fixed 480×800 px measure and layout, the same size as the bitmap, since nothing else
        // has sized the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        // Defaults to target/screen.png, relative to the working directory.
        File png = new File(System.getProperty("obrolio.png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // The id is read from the view's tag as a map entry under android:id; views without one
        // print no id.
        String id = StringUtils2.getMapValue("android:id", view.getTag());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + (id != null ? " " + id : "") + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
