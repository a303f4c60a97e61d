/*
 * Checks that broadcasts reach the app's listeners under Robolectric. The first test opens a
 * screen and registers a list as listener on the BroadcastsIntentHandler singleton. It then sends
 * two intents addressed to the gateway receiver. The second test registers a storage receiver on
 * the application for the housekeeping action. In both tests the main looper is idled before the
 * assertions so that the queued deliveries run.
 */
package com.obrolio.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.obrolio.activities.LayoutActivity;
import com.obrolio.activities.StartActivity;
import com.obrolio.activities.StartActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The replicator's broadcasts, addressed to IntentBroadcastReceiverGateway as ReplicatorController
 * sends them, with a screen open.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    @Test
    public void firstRunCompleteAndReindexProgressReachTheListenerWithAScreenOpen() {
        LayoutActivity screen = StartActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        List<Intent> arrived = new ArrayList<>();
        // arrived::add records each intent the singleton handler passes on, in order of arrival.
        BroadcastsIntentHandler.getInstance().addBroadcastedIntentEventListener(arrived::add);

        // The component on each intent names the gateway class directly, and the action tells it
        // which event this is.
        screen.sendBroadcast(new Intent(screen, IntentBroadcastReceiverGateway.class).setAction(IntentBroadcastReceiverGateway.INTENT_FIRST_REPLICATION));
        // Progress of document 3 out of 8; only the total is checked below, after the gateway has
        // passed the intent on with its extras.
        screen.sendBroadcast(new Intent(screen, IntentBroadcastReceiverGateway.class).setAction(IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_PROGRESS)
                .putExtra("currentDocument", 3).putExtra("totalDocuments", 8));
        // Runs the deliveries that the two sendBroadcast calls queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(arrived.stream().anyMatch(intent -> IntentBroadcastReceiverGateway.INTENT_FIRST_REPLICATION.equals(intent.getAction())));
        // findFirst().get() throws if no progress intent arrived, which fails the test as well as
        // an assertion would.
        Intent progress = arrived.stream().filter(intent -> IntentBroadcastReceiverGateway.INTENT_DB_REINDEXING_PROGRESS.equals(intent.getAction())).findFirst().get();
        // The default 0 differs from the 8 sent, so a dropped extra fails here.
        assertEquals(8, progress.getIntExtra("totalDocuments", 0));
    }

    @Test
    public void housekeepingStartUnderTheGatewaysActionReachesTheStorageListener() {
        // Created directly and registered on the application rather than reached through the
        // gateway, so this checks that the storage receiver reacts to the gateway's action string.
        IntentBroadcastRecieverStorage storage = new IntentBroadcastRecieverStorage();
        List<Bundle> arrived = new ArrayList<>();
        storage.addIntentBroadcastRecieverListener(arrived::add);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from within the app, and the
        // application's own sendBroadcast below is one.
        RuntimeEnvironment.getApplication().registerReceiver(storage,
                new IntentFilter(IntentBroadcastReceiverGateway.INTENT_DB_HOUSEKEEPING_START), Context.RECEIVER_NOT_EXPORTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(IntentBroadcastReceiverGateway.INTENT_DB_HOUSEKEEPING_START));
        shadowOf(Looper.getMainLooper()).idle();

        // The storage receiver hands its listener a Bundle rather than the intent, and the
        // housekeeping start is recognised by its callback key in it.
        assertTrue(arrived.stream().anyMatch(bundle -> bundle.containsKey(IntentBroadcastRecieverStorage.CALLBACK_DB_HOUSKEEPING_START)));
    }
}
