package com.obrolio.actions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.server.SignIn;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The home screen gets a shortcut for each app of the launcher from the screen "home" of the test
 * configuration set "shortcuts" (src/test/resources/issue18/shortcuts, with the shortcut's name),
 * and one for the set "fingerprints" beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActionTest {

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Test
    public void eachAppIsPinnedAsAShortcutThatOpensIt() throws Exception {
        File apps = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps");
        FileUtils.copyDirectory(new File(ShortcutActionTest.class.getResource("/issue18/shortcuts").toURI()), new File(apps, "shortcuts"));
        FileUtils.copyDirectory(new File(ShortcutActionTest.class.getResource("/issue18/fingerprints").toURI()), new File(apps, "fingerprints"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "shortcuts");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        LayoutActivity activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        signIn.as(activity, "ada", "pw");

        activity.viewPager.getCurrentView().findViewById(activity.idTable.get("pin")).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Map<String, ShortcutInfo> pinned = new HashMap<String, ShortcutInfo>();
        for (ShortcutInfo shortcut : RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            pinned.put(shortcut.getId(), shortcut);
        }
        assertEquals(new HashSet<String>(Arrays.asList("shortcuts", "fingerprints")), pinned.keySet());
        assertEquals("Orders", pinned.get("shortcuts").getShortLabel().toString());
        Intent opens = pinned.get("shortcuts").getIntent();
        assertEquals("com.obrolio.OBROLIO_LAUNCH_ACTION", opens.getAction());
        assertEquals(StartActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("shortcuts", opens.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("fingerprints", pinned.get("fingerprints").getIntent().getStringExtra(Intent.EXTRA_TEXT));
    }
}
