/*
 * Runs replication both ways against a Sync Gateway rule. The server first gets the item table,
 * the app "stock" is deployed and started, and signing in answers with replication details that
 * point at the rule's URL with a session cookie. The test waits until the pulled table document
 * exists in the local Couchbase Lite database, inserts an entry through StorageManager and waits
 * until the server lists it; Await.until bridges each step because replication runs in the
 * background.
 */
package com.obrolio.storage.replication;

import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Database;
import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivityTest;
import com.obrolio.server.Await;
import com.obrolio.server.SignIn;
import com.obrolio.server.SyncGateway;
import com.obrolio.storage.StorageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Replication of the app "stock" (src/test/resources/stock) with the Sync Gateway's stand-in (SyncGateway).
 */
@RunWith(RobolectricTestRunner.class)
public class ReplicationJobTest {

    @Rule
    public final SyncGateway gateway = new SyncGateway();
    @Rule
    public final SignIn signIn = new SignIn();

    @Test
    public void signedInTheAppPushesAnEntryAndPullsItsTableFromTheServer() throws Exception {
        // Returns the base URL that the user's replication details below point at.
        String url = gateway.start("stock");
        // the item table in the channel of the company's app tables
        Map<String, Object> table = ObrolioLauncherApplication.config.readValue(ReplicationJobTest.class.getResource("/stock/item-table.json"), Map.class);
        // put replaces any channels the JSON resource carries.
        table.put("channels", Collections.singletonList("apptables_acme_stock"));
        gateway.send("PUT", "/item", ObrolioLauncherApplication.config.writeValueAsString(table));

        StartActivityTest.deploy("/stock/stock", "stock");
        LayoutActivity layout = StartActivityTest.start(StartActivityTest.launchIntent("stock"));
        // Ann signs in on the app's sign-in screen; api/ag/user answers her with the replication details
        signIn.addUser("{'userId':1,'company':'acme','userName':'Ann','password':'pw',"
                + "'replicationDetails':{'url':'" + url + "','replicationCookies':{'SyncGatewaySession':'s1'}}}");
        signIn.as(layout, "Ann", "pw");

        // The local database is named like the app.
        Database app = StorageManager.getInstance().getDatabaseManager().getDatabase("stock");
        Await.until(() -> app.getExistingDocument("item") != null);
        Map<String, Object> values = new HashMap<>();
        values.put("sku", "R1");
        values.put("city", "Riga");
        // insert returns true when the entry is stored; its table definition is the one pulled
        // above.
        assertTrue(StorageManager.getInstance().insert("stock", "item", StorageManager.getInstance().getTable("item"), values, false));
        // The server's document listing must contain the quoted sku "R1", so the entry's body has
        // reached the gateway.
        Await.until(() -> gateway.send("GET", "/_all_docs?include_docs=true", null).contains("\"R1\""));
    }
}
