package com.obrolio.widgets;

import android.view.View;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.resources.ResourceManager;
import com.obrolio.server.Await;
import com.obrolio.server.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The server's state on the sign-in screen of the app "mail" (src/test/resources/issue14/mail), with
 * the app server's stand-in up and then stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStatusTest {

    @Rule
    public final SignIn signIn = new SignIn(new File("stubs/com/obrolio/server/users.json"));

    @Test
    public void serverStatusShowsTheUpImageWhileTheServerAnswersAndTheDownImageOnceItStops() throws Exception {
        StartActivityTest.deploy("/issue14/mail", "mail");
        LayoutActivity activity = StartActivityTest.start(StartActivityTest.launchIntent("mail"));
        View status = StartActivityTest.view(activity, "status");
        Await.until(() -> status.getBackground() == ResourceManager.getInstance().loadDrawable("@drawable/up").getDrawable());

        signIn.server.stop();
        Await.until(() -> status.getBackground() == ResourceManager.getInstance().loadDrawable("@drawable/down").getDrawable());
    }
}
