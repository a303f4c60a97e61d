/*
 * Checks one round trip through each store kept in the launcher's SQLite database: users,
 * persistent variables, executed commands and network status events.
 */
package com.obrolio.storage.database2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrolio.entities.DataType;
import com.obrolio.entities.datatypes.DtText;
import com.obrolio.storage.GnValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The launcher's own SQLite database obrolio.sqlite and the stores that keep users, variables,
 * executed commands and network events in it.
 */
@RunWith(RobolectricTestRunner.class)
public class ObrolioDatabaseTest {

    @Test
    public void storesUsersVariablesCommandsAndNetworkEvents() {
        UserStore.addUser("7", "Anna", "secret", null, null, null);
        // The user was added with a capitalised name and is found by the lower-case one, so the
        // name match ignores case; a wrong password gives null.
        assertEquals("7", UserStore.findUserByNameAndPassword("anna", "secret").getUserId());
        assertNull(UserStore.findUserByNameAndPassword("anna", "wrong"));

        PersistentVariableDao.INSTANCE.insertVariable("counter", "shop", DataType.TEXT, null, new GnValue(new DtText("3")));
        // Variables are listed per app id, here shop, and each keeps its GnValue.
        List<PersistentVariable> variables = PersistentVariableDao.INSTANCE.listVariables("shop");
        assertEquals("counter", variables.get(0).getId());
        assertEquals("3", variables.get(0).getValue().getValue(DtText.class).getText());

        ExecutedCommandStore.insertCommand("cmd-1");
        assertTrue(ExecutedCommandStore.isExecuted("cmd-1"));
        // Deleting the id makes isExecuted false again.
        ExecutedCommandStore.deleteCommand("cmd-1");
        assertFalse(ExecutedCommandStore.isExecuted("cmd-1"));

        NetworkStatusStore.insertNetworkStatus(NetworkStatus.EventType.USER, "wifi", NetworkStatus.ConnectionStatus.CONNECTED);
        // Takes the first stored status, so this assumes no other event was stored before this
        // one.
        NetworkStatus status = NetworkStatusStore.getNetworkStatuses().iterator().next();
        assertEquals(NetworkStatus.ConnectionStatus.CONNECTED, status.getConnectionStatus());
        assertEquals("wifi", status.getConnectionDetails());
    }
}
