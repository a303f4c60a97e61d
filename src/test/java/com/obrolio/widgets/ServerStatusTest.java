/*
 * Checks the status widget on the sign-in screen of "mail" against the server the SignIn rule runs
 * from a users file. The first test waits until the widget's background is the very drawable
 * ResourceManager hands out for "up", stops the server and waits for "down". The second signs out,
 * opens the launcher's sign-in, destroys the mail activity and counts the ping requests the server
 * recorded before and after five simulated seconds, so no check may run on after sign-out.
 */
package com.obrolio.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.resources.ResourceManager;
import com.obrolio.server.Await;
import com.obrolio.server.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The server's state on the sign-in screen of the app "mail" (src/test/resources/mail/mail), with
 * the app server's stand-in up and then stopped, and after signing out of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest {

    @Rule
    public final SignIn signIn = new SignIn(new File("stubs/com/obrolio/server/users.json"));

    @Test
    public void serverStatusShowsTheUpImageWhileTheServerAnswersAndTheDownImageOnceItStops() throws Exception {
        StartActivityTest.deploy("/mail/mail", "mail");
        LayoutActivity activity = StartActivityTest.start(StartActivityTest.launchIntent("mail"));
        View status = StartActivityTest.view(activity, "status");
        // Compared with ==, so this needs ResourceManager to return the same Drawable object for
        // the same name each time.
        Await.until(() -> status.getBackground() == ResourceManager.getInstance().loadDrawable("@drawable/up").getDrawable());

        signIn.server.stop();
        Await.until(() -> status.getBackground() == ResourceManager.getInstance().loadDrawable("@drawable/down").getDrawable());
    }

    @Test
    public void afterSigningOutTheLaunchersSignInStaysUpAndNoFurtherCheckIsMade() throws Exception {
        StartActivityTest.deploy("/mail/mail", "mail");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, StartActivityTest.launchIntent("mail")).setup().get();
        // The mail activity is built from the intent StartActivity recorded.
        ActivityController<LayoutActivity> mail = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        signIn.as(mail.get(), "anna", "secret");
        StartActivityTest.click(mail.get(), "signOut");
        // as on a device, the launcher's sign-in is created before the app's activity is destroyed
        LayoutActivity launcher = StartActivityTest.start(shadowOf(mail.pause().get()).getNextStartedActivity());
        mail.stop().destroy();
        // a check under way at the sign-out has reached the server by now
        Await.until(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        long pings = pings();
        // Five rounds of one second on the looper clock plus 200 ms of real time give checks
        // scheduled on the looper and on background threads time to reach the server.
        for (int second = 0; second < 5; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        // The launcher must still show its sign-in layout.
        assertEquals("@+id/login", launcher.idNames.get(launcher.getCurrentLayoutId()));
        assertEquals(pings, pings());
    }

    /**
     * Counts recorded requests that start with "GET /api/ping", holding the list's lock so the
     * stream doesn't read it while the server adds to it.
     */
    private long pings() {
        synchronized (signIn.server.requests) {
            return signIn.server.requests.stream().filter(request -> request.startsWith("GET /api/ping")).count();
        }
    }
}
