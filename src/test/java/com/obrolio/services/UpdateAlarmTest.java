package com.obrolio.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.ObrolioApp;
import com.obrolio.receivers.UpdateAppAlarmReceiver;
import com.obrolio.startup.UrlBuilder;
import com.obrolio.storage.database2.UserStore;
import com.obrolio.storage2.AppFiles;
import com.obrolio.utils.AgPreferences;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zeroturnaround.zip.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The hourly update alarm with no screen open: the stored users are signed in against the stand-in
 * REST server (AuthServerStandIn), and the configuration sets are pulled from npm's pouchdb-server in
 * the place of the Sync Gateway (see ReplicationJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAlarmTest {

    private final AuthServerStandIn server = new AuthServerStandIn();
    private Process gateway;

    @After
    public void stopServers() {
        server.stop();
        if (gateway != null) {
            gateway.destroy();
        }
    }

    private static String send(String url, String method, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
        for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(200)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theAlarmSyncsTheSecondUserWhenTheFirstIsRefusedAndDeploysTheNewerSetOfAnInstalledApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File dir = app.getCacheDir();
        gateway = new ProcessBuilder("node", "-r", new File(UpdateAlarmTest.class.getResource("/replication/channels.js").toURI()).getPath(),
                new File("node_modules/pouchdb-server/bin/pouchdb-server").getAbsolutePath(), "--in-memory", "-o", "127.0.0.1", "-p", String.valueOf(port))
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        String url = "http://127.0.0.1:" + port + "/sync";
        await(() -> {
            try {
                return send(url, "PUT", null).contains("ok");
            } catch (java.io.IOException notYetListening) {
                return false;
            }
        });
        send(url + "/_design/sync_gateway", "PUT", "{\"filters\":{\"bychannel\":\"function (doc, req) { var channels = (req.query.channels || '').split(',');"
                + " return (doc.channels || []).some(function (channel) { return channels.indexOf(channel) >= 0; }); }\"}}");
        // depot 1.0 is installed; the server holds its configuration set 2.0 in the app's channel
        File depot = AppFiles.INSTANCE.getAppFolder(new ObrolioApp("depot"));
        FileUtils.copyDirectory(new File(UpdateAlarmTest.class.getResource("/issue7/depot").toURI()), depot);
        File set = new File(dir, "depot2");
        FileUtils.copyDirectory(depot, set);
        FileUtils.writeStringToFile(new File(set, "settings/common.xml"), "<resources><string name=\"app_version\">2.0</string></resources>", StandardCharsets.UTF_8);
        File zip = new File(dir, "depot.zip");
        ZipUtil.pack(set, zip);
        Map<String, Object> document = ObrolioLauncherApplication.config.readValue(UpdateAlarmTest.class.getResource("/issue7/depot-configset.json"), Map.class);
        document.put("version", "2.0");
        document.put("channels", Collections.singletonList("app_depot"));
        document.put("_attachments", Collections.singletonMap("depot.zip", Map.of("content_type", "application/zip",
                "data", Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(zip)))));
        send(url + "/depot-2.0", "PUT", ObrolioLauncherApplication.config.writeValueAsString(document));

        server.addUser(Map.of("userId", 7, "userName", "anna", "password", "secret", "company", "acme",
                "applications", List.of(Map.of("name", "depot", "version", "2.0")),
                "replicationDetails", Map.of("url", url, "replicationCookies", Map.of("SyncGatewaySession", "s1"))));
        AgPreferences.putString(UrlBuilder.PREF_KEY_SERVER_URL, server.start());
        // the first stored user is no longer known to the server
        UserStore.addUser("6", "bob", "secret", null, null, null);
        UserStore.addUser("7", "anna", "secret", null, null, null);

        PendingIntent.getBroadcast(app, 0, new Intent(app, UpdateAppAlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE).send();

        File common = new File(depot, "settings/common.xml");
        await(() -> common.exists() && FileUtils.readFileToString(common, StandardCharsets.UTF_8).contains("2.0"));
        assertTrue(server.requests.get(0), server.requests.get(0).contains("\"bob\""));
    }
}
