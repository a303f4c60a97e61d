package com.obrolio.widgets;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.resources.ResourceManager;
import com.obrolio.server.AppServerStandIn;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.utils.AgPreferences;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The server's state on the sign-in screen of the app "mail" (src/test/resources/issue14/mail), with
 * the app server's stand-in up and then stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest {

    private AppServerStandIn server;
    private boolean serverRunning;
    private LayoutActivity activity;

    @Before
    public void startServerAndApp() throws Exception {
        server = new AppServerStandIn(new File("stubs/com/obrolio/server/users.json"));
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, server.start());
        serverRunning = true;
        FileUtils.copyDirectory(new File(ServerStatusTest.class.getResource("/issue14/mail").toURI()),
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/mail"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "mail");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        activity = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
    }

    @After
    public void stopServer() {
        if (serverRunning) {
            server.stop();
        }
    }

    private View view(String id) {
        return activity.viewPager.getCurrentView().findViewById(activity.idTable.get(id));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    @Test
    public void serverStatusShowsTheUpImageWhileTheServerAnswersAndTheDownImageOnceItStops() throws Exception {
        View status = view("status");
        await(() -> status.getBackground() == ResourceManager.getInstance().loadDrawable("@drawable/up").getDrawable());

        server.stop();
        serverRunning = false;
        await(() -> status.getBackground() == ResourceManager.getInstance().loadDrawable("@drawable/down").getDrawable());
    }
}
