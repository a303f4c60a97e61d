package com.obrolio.storage.replication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.server.AppServerStandIn;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.StorageManager;
import com.obrolio.utils.AgPreferences;
import com.obrolio.widgets.GnEditText;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.time.Duration;

/**
 * Replication of the app "stock" (src/test/resources/issue7) with npm's pouchdb-server, in memory on
 * loopback (installed into node_modules by .ci/run), in the place of the Sync Gateway. The pull's
 * channels reach the Sync Gateway filter sync_gateway/bychannel, a design document stored here, through
 * replication/channels.js.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicationJobTest {

    private Process server;
    private String url;
    private final AppServerStandIn appServer = new AppServerStandIn();

    private String send(String method, String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(200)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
        appServer.stop();
    }

    @Test
    public void signedInTheAppPushesAnEntryAndPullsItsTableFromTheServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File bin = new File("node_modules/pouchdb-server/bin/pouchdb-server");
        assertTrue("pouchdb-server is installed in node_modules by .ci/run", bin.exists());
        // it writes its config and log into its working directory
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        server = new ProcessBuilder("node", "-r", new File(ReplicationJobTest.class.getResource("/replication/channels.js").toURI()).getPath(),
                bin.getAbsolutePath(), "--in-memory", "-o", "127.0.0.1", "-p", String.valueOf(port))
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        url = "http://127.0.0.1:" + port + "/stock";
        await(() -> {
            try {
                return send("PUT", "", null).contains("ok");
            } catch (java.io.IOException notYetListening) {
                return false;
            }
        });
        send("PUT", "/_design/sync_gateway", "{\"filters\":{\"bychannel\":\"function (doc, req) { var channels = (req.query.channels || '').split(',');"
                + " return (doc.channels || []).some(function (channel) { return channels.indexOf(channel) >= 0; }); }\"}}");
        // the item table in the channel of the company's app tables
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(ReplicationJobTest.class.getResource("/issue7/item-table.json"), Map.class);
        table.put("channels", Collections.singletonList("apptables_acme_stock"));
        send("PUT", "/item", ObrolioLauncherApplication.config.writeValueAsString(table));

        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, appServer.start());
        FileUtils.copyDirectory(new File(ReplicationJobTest.class.getResource("/issue7/stock").toURI()), new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps/stock"));
        Intent intent = new Intent("com.obrolio.OBROLIO_LAUNCH_ACTION");
        intent.setClassName(RuntimeEnvironment.getApplication(), StartActivity.class.getName());
        intent.putExtra(Intent.EXTRA_TEXT, "stock");
        StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        LayoutActivity layout = Robolectric.buildActivity(LayoutActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // Ann signs in on the app's sign-in screen; api/ag/user answers her with the replication details
        appServer.addUser(ObrolioLauncherApplication.config.readValue("{\"userId\":1,\"company\":\"acme\",\"userName\":\"Ann\",\"password\":\"pw\","
                + "\"replicationDetails\":{\"url\":\"" + url + "\",\"replicationCookies\":{\"SyncGatewaySession\":\"s1\"}}}", Map.class));
        ((GnEditText) layout.viewPager.getCurrentView().findViewById(layout.idTable.get("userName"))).getEditText().setText("Ann");
        ((GnEditText) layout.viewPager.getCurrentView().findViewById(layout.idTable.get("password"))).getEditText().setText("pw");
        layout.viewPager.getCurrentView().findViewById(layout.idTable.get("signIn")).performClick();
        // a click runs its actions 50 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Database app = StorageManager.getInstance().getDatabaseManager().getDatabase("stock");
        await(() -> app.getExistingDocument("item") != null);
        Map<String, Object> values = new HashMap<>();
        values.put("sku", "R1");
        values.put("city", "Riga");
        assertTrue(StorageManager.getInstance().insert("stock", "item", StorageManager.getInstance().getTable("item"), values, false));
        await(() -> send("GET", "/_all_docs?include_docs=true", null).contains("\"R1\""));
    }
}
