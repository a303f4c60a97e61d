/*
 * A JUnit rule that runs pouchdb-server under node on a free loopback port for the replication
 * tests, and stops the process after each test. start(...) launches it with channels.js preloaded,
 * polls until creating the database succeeds, then stores a sync_gateway design document. That
 * document's bychannel filter passes a document when one of its channels is in the request's
 * comma-separated channels parameter. send(...) issues HTTP requests relative to the database URL
 * and returns the body for error statuses too.
 */
package com.obrolio.server;

import static org.junit.Assert.assertTrue;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The replication server in the place of the Sync Gateway, for the tests that start it: npm's
 * pouchdb-server (installed into node_modules by .ci/run), in memory on a free loopback port, with
 * src/test/resources/replication/channels.js preloaded, so that a pull's channels reach the Sync
 * Gateway filter sync_gateway/bychannel; start(...) makes the database with that design document.
 */
public class SyncGateway extends ExternalResource {

    /**
     * Null until start runs; after() uses that to skip teardown.
     */
    private Process server;
    /** The database's URL, once started. */
    public String url;

    public String start(String database) throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket is closed only to learn the number,
        // which is then passed to the server.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        File bin = new File("node_modules/pouchdb-server/bin/pouchdb-server");
        assertTrue("pouchdb-server is installed in node_modules by .ci/run", bin.exists());
        // it writes its config and log into its working directory
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // node -r loads channels.js before the server's own script. Output and errors go to
        // server.log in the cache directory.
        server = new ProcessBuilder("node", "-r", new File(SyncGateway.class.getResource("/replication/channels.js").toURI()).getPath(),
                bin.getAbsolutePath(), "--in-memory", "-o", "127.0.0.1", "-p", String.valueOf(port))
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        url = "http://127.0.0.1:" + port + "/" + database;
        Await.until(() -> {
            try {
                // The PUT that creates the database serves as the readiness probe; a connection
                // refused before the server listens counts as not ready.
                return send("PUT", "", null).contains("ok");
            } catch (IOException notYetListening) {
                return false;
            }
        });
        // Documents with no channels never pass the filter, since some() over an empty array is
        // false.
        send("PUT", "/_design/sync_gateway", "{\"filters\":{\"bychannel\":\"function (doc, req) { var channels = (req.query.channels || '').split(',');"
                + " return (doc.channels || []).some(function (channel) { return channels.indexOf(channel) >= 0; }); }\"}}");
        return url;
    }

    /** Sends the request to the path below the database's URL and returns the answer's body. */
    public String send(String method, String path, String json) throws IOException {
        // A null json sends no body and no Content-Type.
        return send(method, path, "application/json", json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    public String send(String method, String path, String type, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        // Output is opened only with a body, so GET and bodiless PUT send none.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            connection.getOutputStream().write(body);
        }
        // For status 400 and above, HttpURLConnection's getInputStream throws, so the error stream
        // is read and the failing answer's body is returned as text.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void after() {
        if (server != null) {
            server.destroy();
        }
    }
}
