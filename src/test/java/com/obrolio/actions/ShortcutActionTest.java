/*
 * Deploys two configuration sets, signs in on the first and clicks its pin button, then reads the
 * pinned shortcuts back from the ShortcutManager. Each set must get exactly one shortcut, whose id
 * is its app key. The shortcut's intent must reopen StartActivity with the launch action and carry
 * the app key as EXTRA_TEXT, which is what picks the app on a tap.
 */
package com.obrolio.actions;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.server.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The home screen gets a shortcut for each app of the launcher from the screen "home" of the test
 * configuration set "shortcuts" (src/test/resources/actions/shortcuts, with the shortcut's name),
 * and one for the set "fingerprints" beside it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutActionTest {

    @Rule
    public final SignIn signIn = new SignIn("{'userId':1,'userName':'ada','password':'pw','company':'acme'}");

    @Test
    public void eachAppIsPinnedAsAShortcutThatOpensIt() throws Exception {
        StartActivityTest.deploy("/actions/shortcuts", "shortcuts");
        StartActivityTest.deploy("/actions/fingerprints", "fingerprints");
        // Only the first set is launched; the second is only deployed, yet the key set check below
        // expects it pinned as well.
        LayoutActivity activity = StartActivityTest.start(StartActivityTest.launchIntent("shortcuts"));
        signIn.as(activity, "ada", "pw");

        StartActivityTest.click(activity, "pin");

        // Keyed by shortcut id, so the set comparison below fails on a missing shortcut and on an
        // extra one alike; two shortcuts with the same id would collapse into one entry.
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
